/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.internal.ecdhe;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.ECCType;
import com.newland.nsdk.core.api.common.keymanager.KDFInfo;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;

public interface ECDHE {
    void init() throws NSDKException;

    void release() throws NSDKException;

    /**
     * A new key pair on the curve; returns the public point as X||Y.
     */
    byte[] generateKeyPair(ECCType type) throws NSDKException;

    /**
     * ECDH with the peer's X||Y, then the KDF, stored as the given key.
     */
    void generateSessionKey(SymmetricKey key, KDFInfo kdfInfo, byte[] peerPublicKey) throws NSDKException;
}
