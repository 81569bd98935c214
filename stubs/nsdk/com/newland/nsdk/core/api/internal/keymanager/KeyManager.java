/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.internal.keymanager;

import com.newland.nsdk.core.api.common.crypto.AsymAlgorithmParameters;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.Key;
import com.newland.nsdk.core.api.common.keymanager.KeyGenerateMethod;
import com.newland.nsdk.core.api.external.keymanager.ExtKeyManager;

/**
 * The terminal's key manager: the external one's calls, and generateKey without data.
 */
public interface KeyManager extends ExtKeyManager {
    void generateKey(KeyGenerateMethod method, AsymAlgorithmParameters parameters, Key kek, Key key)
            throws NSDKException;
}
