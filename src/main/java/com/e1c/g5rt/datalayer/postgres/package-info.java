@ParametersAreNonnullByDefault
package com.e1c.g5rt.datalayer.postgres;

import com.e1c.annotations.ParametersAreNonnullByDefault;
