/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.internal.futurex;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.external.futurex.ExtFutureX;

/**
 * The terminal's FutureX module: the external one's calls, and a work directory.
 */
public interface FutureX extends ExtFutureX {
    void setWorkDirectory(String path) throws NSDKException;
}
