/*
 * Stand-in for the runtime's immutable byte string: it wraps an array and hands it back.
 */
package com.e1c.g5rt.bytes;

/**
 * A sequence of bytes.
 */
public final class ByteString {

	private final byte[] bytes;

	/**
	 * @param bytes the bytes, kept without a copy
	 */
	public ByteString(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return the bytes themselves, not a copy; the caller must not change them
	 */
	public byte[] asUnsafeByteArray() {
		return bytes;
	}
}
