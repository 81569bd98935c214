/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

/**
 * Symmetric key algorithms with their codes.
 */
public enum KeyType {
    DES(0), AES(1);

    private final int code;

    KeyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
