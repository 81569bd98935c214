/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.internal.devicemanager;

import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface DeviceManager {
    DeviceInfo getDeviceInfo() throws NSDKException;
}
