/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.external.crypto;

import com.newland.nsdk.core.api.common.crypto.AsymAlgorithmParameters;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.AsymmetricKey;

public interface ExtCrypto {
    byte[] getRandom(int length) throws NSDKException;

    /**
     * Signs with the private key at the key's index and usage.
     */
    byte[] signAsym(AsymmetricKey key, AsymAlgorithmParameters parameters, byte[] data) throws NSDKException;

    /**
     * Throws when the signature does not verify with the public key at the key's index and usage.
     */
    void verifyAsym(AsymmetricKey key, AsymAlgorithmParameters parameters, byte[] data, byte[] signature)
            throws NSDKException;
}
