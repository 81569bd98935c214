package com.newland.rkl.api;

import com.newland.rkl.KeyInfo;
import com.newland.rkl.communicator.futurex.IFutureXHostCommunicator;
import com.newland.rkl.exception.DeviceException;
import com.newland.rkl.utils.ssl.SSLConfig;

import java.util.List;

/**
 * RKL operations provided by FutureX device
 */
public interface FutureXAPI extends RKLAPI {
    /**
     * Get PEDI
     *
     * @throws DeviceException
     */
    String getPEDI() throws DeviceException;

    /**
     * Store PEDI into device
     *
     * @param pedi
     * @throws DeviceException
     */
    void setPEDI(String pedi) throws DeviceException;

    /**
     * Get PEDK
     *
     * @throws DeviceException
     */
    String getPEDK() throws DeviceException;

    /**
     * Store PEDK into device
     *
     * @param pedk
     * @throws DeviceException
     */
    void setPEDK(String pedk) throws DeviceException;

    /**
     * Get PEDV
     *
     * @throws DeviceException
     */
    String getPEDV() throws DeviceException;

    /**
     * Store PEDV into device
     *
     * @param pedv
     * @throws DeviceException
     */
    void setPEDV(String pedv) throws DeviceException;

    /**
     * Get installed key amount
     *
     * @throws DeviceException
     */
    int getInstalledKeyNum() throws DeviceException;

    /**
     * Get installed key information
     *
     * @throws DeviceException
     */
    List<KeyInfo> getInstalledKeyInfo() throws DeviceException;

    /**
     * Get SSL config
     */
    SSLConfig getSSLConfig() throws DeviceException;

    /**
     * Get FutureX host communicator
     */
    IFutureXHostCommunicator getHostCommunicator() throws DeviceException;

    /**
     * Select device sign cert index
     *
     * @param index
     */
    void setDeviceSignCertIndex(byte index) throws DeviceException;
}
