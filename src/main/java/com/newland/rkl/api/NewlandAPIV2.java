package com.newland.rkl.api;

import com.newland.rkl.exception.DeviceException;

/**
 * RKL operations provided by Newland device, with ECDHE support
 */
public interface NewlandAPIV2 extends NewlandAPI {
    /**
     * Initialize ECDHE
     * @throws DeviceException
     */
    void initECDHE()throws DeviceException;

    /**
     * Release ECDHE
     * @throws DeviceException
     */
    void releaseECDHE()throws DeviceException;

    /**
     * Generate ECDHE key pair
     * @param keyIdForSave
     * @throws DeviceException
     */
    byte[] generateECHDEKeyPair(int keyIdForSave)throws DeviceException;
    /**
     * Generate ECDHE session key
     * @param sessionKey
     * @param peerPubKeyId
     * @param pubKey
     * @param pubKeyInfo
     * @throws DeviceException
     */
    void generateECHDESessionKey(ECDHESessionKey sessionKey, byte[] peerPubKeyId, byte[] pubKey, byte[] pubKeyInfo) throws DeviceException;
}
