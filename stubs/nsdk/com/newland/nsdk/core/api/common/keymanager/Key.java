/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

/**
 * A key slot of the device: its index and, where the key is handed over, its data.
 */
public class Key {
    private byte keyID;
    private int keyLen;
    private byte[] keyData;

    public byte getKeyID() {
        return keyID;
    }

    public void setKeyID(byte keyID) {
        this.keyID = keyID;
    }

    public int getKeyLen() {
        return keyLen;
    }

    public void setKeyLen(int keyLen) {
        this.keyLen = keyLen;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public void setKeyData(byte[] keyData) {
        this.keyData = keyData;
    }
}
