/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.external;

/**
 * The modules of an external device (a PIN pad), by name: EXT_DEVICE_MANAGER, EXT_KEY_MANAGER,
 * EXT_CRYPTO, EXT_FUTUREX.
 */
public interface ExtNSDKModuleManager {
    Object getModule(String name);
}
