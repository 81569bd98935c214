/* Stand-in for the device SDK (NSDK): only what the RKL adapters call. See README, "Stand-ins". */
package com.newland.nsdk.core.api.external.futurex;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.InstalledKeyInfo;

import java.util.List;

/**
 * FutureX key loading: the device writes each request (get) and reads the host's reply (set).
 */
public interface ExtFutureX {
    byte[] getPEDI() throws NSDKException;

    void setPEDI(byte[] reply) throws NSDKException;

    byte[] getPEDK() throws NSDKException;

    void setPEDK(byte[] reply) throws NSDKException;

    byte[] getPEDV() throws NSDKException;

    void setPEDV(byte[] reply) throws NSDKException;

    int getInstalledKeyNum() throws NSDKException;

    List<InstalledKeyInfo> getInstalledKeyInfo() throws NSDKException;

    void setDeviceSignCertIndex(byte index) throws NSDKException;
}
