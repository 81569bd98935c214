/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.common.crypto;

/**
 * Digest and padding of an RSA operation. The stand-in device always uses SHA-256 with the
 * padding its operation calls for.
 */
public class AsymAlgorithmParameters {
    private MessageDigestType messageDigestType;
    private AsymEncodingMode encodingMode;

    public void setMessageDigestType(MessageDigestType messageDigestType) {
        this.messageDigestType = messageDigestType;
    }

    public void setEncodingMode(AsymEncodingMode encodingMode) {
        this.encodingMode = encodingMode;
    }
}
