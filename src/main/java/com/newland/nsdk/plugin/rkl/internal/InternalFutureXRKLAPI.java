/*
 * Adapts the device's FutureX module to the FutureXAPI interface used by remote key loading,
 * turning PEDI, PEDK and PEDV byte values into strings and back, listing installed keys, and
 * choosing TLS certificate asset paths by device type. Both constructors fetch the module from the
 * module manager and point its work directory at the app's internal files directory before any
 * other call is made. Each device call turns an NSDKException into an NSDKDeviceException with the
 * same code and message, and a null read is reported with code -1. The host link is the TCP
 * communicator obtained from its own getInstance factory.
 */
package com.newland.nsdk.plugin.rkl.internal;

import android.content.Context;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.InstalledKeyInfo;
import com.newland.nsdk.core.api.common.utils.ISOUtils;
import com.newland.nsdk.core.api.common.utils.LogUtils;
import com.newland.nsdk.core.api.internal.NSDKModuleManager;
import com.newland.nsdk.core.api.internal.futurex.FutureX;
import com.newland.nsdk.plugin.rkl.common.DeviceType;
import com.newland.nsdk.plugin.rkl.common.NSDKDeviceException;
import com.newland.nsdk.plugin.rkl.common.utils.FileUtils;
import com.newland.rkl.KeyInfo;
import com.newland.rkl.api.FutureXAPI;
import com.newland.rkl.communicator.futurex.IFutureXHostCommunicator;
import com.newland.rkl.communicator.futurex.tcp.FutureXTcpCommunicator;
import com.newland.rkl.exception.DeviceException;
import com.newland.rkl.utils.ByteUtils;
import com.newland.rkl.utils.ssl.SSLConfig;

import java.util.ArrayList;
import java.util.List;

public class InternalFutureXRKLAPI implements FutureXAPI {
    private static final String TAG = InternalFutureXRKLAPI.class.getSimpleName();
    /**
     * Dev server cert
     */
    private static final String SERVER_CERT_DEV = "newland-08X114FP.pem";
    /**
     * Dev client cert
     */
    private static final String CLIENT_CERT_DEV = "application-certificate.pem";
    /**
     * Dev client private key
     */
    private static final String CLIENT_PRIVATE_KEY_DEV = "application-cert-key.pem";

    /**
     * Pro server cert
     */
    private static final String SERVER_CERT_PRO = "Valor_SSL_Server_Root_CA.crt";
    /**
     * Pro client cert
     */
    private static final String CLIENT_CERT_PRO = "Newland_SSL_CLIENT.crt";
    /**
     * Pro client private key
     */
    private static final String CLIENT_PRIVATE_KEY_PRO = "newland_client_sslkey.pem";

    protected Context context;
    protected NSDKModuleManager moduleManager;
    protected DeviceType deviceType;
    /**
     * Module fetched under the "FUTUREX" name; every device call in this class goes through it.
     */
    protected FutureX futureX;

    public InternalFutureXRKLAPI(Context context, NSDKModuleManager moduleManager, DeviceType deviceType) {
        this.context = context;
        this.moduleManager = moduleManager;
        this.deviceType = deviceType;
        this.futureX = (FutureX) moduleManager.getModule("FUTUREX");
        // If setting the work directory fails, the error is only printed and the object is still
        // built, so later module calls run without that directory set.
        try {
            String filePath = context.getFilesDir().getAbsolutePath();
            futureX.setWorkDirectory(filePath);
            LogUtils.d(TAG, "******** getFilesDir().getAbsolutePath(): " + filePath);
        } catch (NSDKException e) {
            e.printStackTrace();
        }
    }

    public InternalFutureXRKLAPI(Context context, NSDKModuleManager moduleManager) {
        this.context = context;
        this.moduleManager = moduleManager;
        // With no device type given, the production certificate set is selected in getSSLConfig.
        this.deviceType = DeviceType.PRO;
        this.futureX = (FutureX) moduleManager.getModule("FUTUREX");
        try {
            String filePath = context.getFilesDir().getAbsolutePath();
            futureX.setWorkDirectory(filePath);
            LogUtils.d(TAG, "******** getFilesDir().getAbsolutePath(): " + filePath);
        } catch (NSDKException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getPEDI() throws DeviceException {
        byte[] buffer;
        try {
            buffer = futureX.getPEDI();
            LogUtils.d(TAG, String.format("******** get pedi buffer: %s", ISOUtils.hexString(buffer)));
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
        // A null buffer is turned into code -1 here so callers always get a non-null string or an
        // exception.
        if (buffer == null) {
            throw new NSDKDeviceException(-1, "Get PEDI from device: null");
        }
        // Bytes are decoded with the platform default charset, matching the getBytes call used by
        // setPEDI.
        return new String(buffer);
    }

    @Override
    public void setPEDI(String value) throws DeviceException {
        try {
            // The string is encoded with the platform default charset; a null value throws
            // NullPointerException before the device is reached.
            futureX.setPEDI(value.getBytes());
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public String getPEDK() throws DeviceException {
        byte[] buffer;
        try {
            buffer = futureX.getPEDK();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
        if (buffer == null) {
            throw new NSDKDeviceException(-1, "Get PEDK from device: null");
        }
        // A null result is reported as code -1 and the bytes are decoded with the platform default
        // charset, as in getPEDI.
        return new String(buffer);
    }

    @Override
    public void setPEDK(String value) throws DeviceException {
        try {
            futureX.setPEDK(value.getBytes());
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public String getPEDV() throws DeviceException {
        byte[] buffer;
        try {
            buffer = futureX.getPEDV();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
        if (buffer == null) {
            throw new NSDKDeviceException(-1, "Get PEDV from device: null");
        }
        // Same null check and default-charset decoding as getPEDI.
        return new String(buffer);
    }

    @Override
    public void setPEDV(String value) throws DeviceException {
        try {
            futureX.setPEDV(value.getBytes());
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public int getInstalledKeyNum() throws DeviceException {
        try {
            return futureX.getInstalledKeyNum();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public List<KeyInfo> getInstalledKeyInfo() throws DeviceException {
        try {
            // A null or empty list from the module gives an empty list, never null.
            List<KeyInfo> installedKeyInfoList = new ArrayList<KeyInfo>();
            List<InstalledKeyInfo> listInfo = futureX.getInstalledKeyInfo();
            if (listInfo != null && listInfo.size() > 0) {
                for (InstalledKeyInfo iki : listInfo) {
                    KeyInfo ki = new KeyInfo();
                    ki.setIndex(iki.getIndex());
                    ki.setType(iki.getType());
                    ki.setUsage(iki.getUsage());
                    // The KCV is stored as a hex string only when the module supplies one;
                    // otherwise the KeyInfo's KCV stays unset.
                    if (iki.getKCV() != null) {
                        ki.setKcv(ByteUtils.hexString(iki.getKCV()));
                    }
                    installedKeyInfoList.add(ki);
                }
            }
            return installedKeyInfoList;
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public SSLConfig getSSLConfig() throws DeviceException {
        String serverCertFilePath;
        String clientCertFilePath;
        String clientPrivateKeyFilePath;
        // Only PRO selects the "pro/futurex/" folder; any other device type, including null, falls
        // to the "dev/futurex/" set, e.g. PRO gives "pro/futurex/" followed by SERVER_CERT_PRO.
        if (deviceType == DeviceType.PRO) {
            serverCertFilePath = String.format("pro/futurex/%s", SERVER_CERT_PRO);
            clientCertFilePath = String.format("pro/futurex/%s", CLIENT_CERT_PRO);
            clientPrivateKeyFilePath = String.format("pro/futurex/%s", CLIENT_PRIVATE_KEY_PRO);
        } else {
            serverCertFilePath = String.format("dev/futurex/%s", SERVER_CERT_DEV);
            clientCertFilePath = String.format("dev/futurex/%s", CLIENT_CERT_DEV);
            clientPrivateKeyFilePath = String.format("dev/futurex/%s", CLIENT_PRIVATE_KEY_DEV);
        }
        SSLConfig sslConfig = new SSLConfig();

        // Each of the three PEM texts is read from the app's assets and stored as text in the
        // config; no parsing or validation happens here.
        String serverCert = FileUtils.readFromAssets(context, serverCertFilePath);
        sslConfig.setServerCert(serverCert);

        String clientCert = FileUtils.readFromAssets(context, clientCertFilePath);
        sslConfig.setClientCert(clientCert);

        String clientPrivateKey = FileUtils.readFromAssets(context, clientPrivateKeyFilePath);
        sslConfig.setClientPrivateKey(clientPrivateKey);

        return sslConfig;
    }

    @Override
    public IFutureXHostCommunicator getHostCommunicator() {
        // No communicator is created per object; the one returned by
        // FutureXTcpCommunicator.getInstance is handed back as is.
        return FutureXTcpCommunicator.getInstance();
    }

    @Override
    public void setDeviceSignCertIndex(byte keyIndex) throws DeviceException {
        try {
            // The byte index is passed straight to the module, and a module error becomes an
            // NSDKDeviceException with the same code.
            futureX.setDeviceSignCertIndex(keyIndex);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }
}
