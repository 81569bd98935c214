/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

/**
 * Symmetric key usages with their codes.
 */
public enum KeyUsage {
    TR31_KEK(0), PIN(1), MAC(2), DATA(3);

    private final int code;

    KeyUsage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
