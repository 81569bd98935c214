package com.newland.rkl.api;

import com.newland.rkl.communicator.nl.INewlandHostCommunicator;
import com.newland.rkl.exception.DeviceException;

/**
 * RKL operations provided by Newland device
 */
public interface NewlandAPI extends RKLAPI {
    /**
     * Get random data
     *
     * @param length number of bytes
     * @throws DeviceException
     */
    byte[] getRandom(int length) throws DeviceException;

    /**
     * Get device serial number
     */
    String getDeviceSN() throws DeviceException;

    /**
     * Get device cert
     *
     * @param keyIndex index of the key
     * @throws DeviceException
     */
    String getDeviceCert(int keyIndex) throws DeviceException;

    /**
     * Get current location
     *
     * @param language
     * @throws DeviceException
     */
    String getLocationInfo(int language) throws DeviceException;

    /**
     * 重置证书结构
     *
     * @throws DeviceException
     */
    void resetCertStatus() throws DeviceException;

    /**
     * 加载可信证书
     *
     * @param isCA
     * @param certType
     * @param index
     * @param certBlock
     */
    void loadTrustedCert(boolean isCA, int certType, int index, String certBlock) throws DeviceException;


    /**
     * Generate a session key encrypted by a trusted cert
     *
     * @param type
     * @param usage
     * @param alg
     * @param keyIndex
     */
    byte[] generateSKEncryptedByTrustedCert(int type, int usage, int alg, int keyIndex) throws DeviceException;


    /**
     * Load key in tr-31 key block format
     *
     * @param keyIndex  index of the key to be loaded
     * @param kekIndex  index of the KEK key to decrypt key block
     * @param blockID   version ID of the key block format
     * @param keyUsage  usage of the key
     * @param algorithm algorithm of the loaded key
     * @param keyData   key block data
     * @throws DeviceException
     */
    void loadTR31KeyBlock(int keyIndex, int kekIndex, int blockID, int keyUsage, int algorithm, String keyData) throws DeviceException;

    /**
     * 签名
     *
     * @param index
     * @param plainText
     */
    byte[] sign(int index, byte[] plainText) throws DeviceException;

    /**
     * 使用对应公钥验签
     *
     * @param keyIndex
     * @param text
     * @param sign
     */
    boolean verify(int keyIndex, byte[] text, byte[] sign)throws DeviceException;

    /**
     * Starts the section that commitAtomic closes; call the two as a pair.
     */
    void initAtomic()throws DeviceException;

    /**
     * Closes the section opened by initAtomic; the flag chooses between keeping and dropping the
     * work done since then.
     */
    void commitAtomic(boolean commit)throws DeviceException;


    /**
     * Get SSL cert
     */
    String getSSLCert() throws DeviceException;

    /**
     * Get Newland host communicator
     */
    INewlandHostCommunicator getHostCommunicator() throws DeviceException;

}
