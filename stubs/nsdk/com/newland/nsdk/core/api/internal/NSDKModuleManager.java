/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.internal;

/**
 * The modules of the terminal itself, by name: DEVICE_MANAGER, KEY_MANAGER, CRYPTO, FUTUREX.
 */
public interface NSDKModuleManager {
    Object getModule(String name);
}
