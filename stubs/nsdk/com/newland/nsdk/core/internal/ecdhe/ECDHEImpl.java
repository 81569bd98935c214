/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.internal.ecdhe;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.ECCType;
import com.newland.nsdk.core.api.common.keymanager.KDFInfo;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.nsdk.core.api.internal.ecdhe.ECDHE;
import com.newland.nsdk.core.device.SoftwareDevice;

/**
 * ECDHE of the device set up last, so the session keys land in its key store.
 */
public class ECDHEImpl implements ECDHE {
    private final ECDHE device = SoftwareDevice.current();

    @Override
    public void init() throws NSDKException {
        device.init();
    }

    @Override
    public void release() throws NSDKException {
        device.release();
    }

    @Override
    public byte[] generateKeyPair(ECCType type) throws NSDKException {
        return device.generateKeyPair(type);
    }

    @Override
    public void generateSessionKey(SymmetricKey key, KDFInfo kdfInfo, byte[] peerPublicKey) throws NSDKException {
        device.generateSessionKey(key, kdfInfo, peerPublicKey);
    }
}
