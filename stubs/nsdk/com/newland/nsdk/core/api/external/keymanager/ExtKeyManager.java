/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.external.keymanager;

import com.newland.nsdk.core.api.common.crypto.AsymAlgorithmParameters;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.AsymmetricKey;
import com.newland.nsdk.core.api.common.keymanager.Key;
import com.newland.nsdk.core.api.common.keymanager.KeyGenerateMethod;
import com.newland.nsdk.core.api.common.keymanager.KeyInfoID;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;

public interface ExtKeyManager {
    /**
     * CERTIFICATE of an asymmetric key, or KCV of a symmetric one.
     */
    byte[] getKeyInfo(KeyInfoID id, Key key) throws NSDKException;

    /**
     * Forgets the trusted keys loaded so far.
     */
    void resetCertStatus() throws NSDKException;

    /**
     * Parses the X.509 cert and returns its public key's encoded bytes.
     */
    byte[] loadTrustedCert(boolean isRoot, byte[] cert) throws NSDKException;

    /**
     * Stores key by method: CLEAR (key data in clear) or TR31 (a block under kek).
     */
    void generateKey(KeyGenerateMethod method, AsymAlgorithmParameters parameters, Key kek, Key key, byte[] data)
            throws NSDKException;

    /**
     * RANDOM_OUT: a random key stored at key's index, returned encrypted under the public key.
     */
    byte[] generateKeyWithAsymKey(KeyGenerateMethod method, AsymAlgorithmParameters parameters,
                                  AsymmetricKey publicKey, SymmetricKey key) throws NSDKException;

    void initAtomic() throws NSDKException;

    /**
     * true keeps the symmetric keys stored since initAtomic, false restores them.
     */
    void commitAtomic(boolean commit) throws NSDKException;
}
