/**
 * Stand-in for the runtime's data layer helpers module.
 */
module datalayer.misc {
	exports com.e1c.g5.datalayer.misc;
}
