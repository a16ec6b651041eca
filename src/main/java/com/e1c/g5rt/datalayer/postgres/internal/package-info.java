/**
 * Makes method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.datalayer.postgres.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
