/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.external.devicemanager;

import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface ExtDeviceManager {
    String getSerialNumber() throws NSDKException;
}
