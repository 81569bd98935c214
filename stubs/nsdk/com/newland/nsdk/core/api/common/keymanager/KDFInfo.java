/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.keymanager;

import com.newland.nsdk.core.api.common.crypto.MessageDigestType;

/**
 * Key derivation input. The stand-in device derives with HKDF-SHA256.
 */
public class KDFInfo {
    private KDFType kdfType;
    private MessageDigestType messageDigestType;
    private byte[] salt;
    private byte[] info;

    public void setKDFType(KDFType kdfType) {
        this.kdfType = kdfType;
    }

    public void setMessageDigestType(MessageDigestType messageDigestType) {
        this.messageDigestType = messageDigestType;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] getInfo() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }
}
