/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

public enum AsymKeyType {
    RSA
}
