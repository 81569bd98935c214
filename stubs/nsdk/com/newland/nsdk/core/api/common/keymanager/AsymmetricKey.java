/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

public class AsymmetricKey extends Key {
    private AsymKeyType keyType;
    private AsymKeyUsage keyUsage;

    public AsymKeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(AsymKeyType keyType) {
        this.keyType = keyType;
    }

    public AsymKeyUsage getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(AsymKeyUsage keyUsage) {
        this.keyUsage = keyUsage;
    }
}
