/*
 * Adapts an external device module to a remote key-loading interface. Three PED string values are
 * read and written as bytes, installed keys are listed and converted, and a sign-certificate index
 * is set on the device. Each device call follows one pattern: an NSDKException has its stack trace
 * printed and is rethrown as NSDKDeviceException carrying only its code and message, without the
 * cause. The device type fixed at construction chooses which asset folder getSSLConfig reads.
 */
package com.newland.nsdk.plugin.rkl.external;

import android.content.Context;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.InstalledKeyInfo;
import com.newland.nsdk.core.api.external.ExtNSDKModuleManager;
import com.newland.nsdk.core.api.external.futurex.ExtFutureX;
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

public class ExternalFutureXRKLAPI implements FutureXAPI {

    private static final String TAG = "ExternalFutureXRKLAPI";

    /**
     * Asset file names for the dev folder; getSSLConfig prefixes them with dev/futurex/.
     */
    private static final String SERVER_CERT_DEV = "newland-08X114FP.pem";
    private static final String CLIENT_CERT_DEV = "application-certificate.pem";
    private static final String CLIENT_PRIVATE_KEY_DEV = "application-cert-key.pem";

    /**
     * Asset file names for the pro folder, read only when the device type is PRO.
     */
    private static final String SERVER_CERT_PRO = "Valor_SSL_Server_Root_CA.crt";
    private static final String CLIENT_CERT_PRO = "Newland_SSL_CLIENT.crt";
    private static final String CLIENT_PRIVATE_KEY_PRO = "newland_client_sslkey.pem";

    private Context context;
    private ExtNSDKModuleManager moduleManager;
    private ExtFutureX futureX;
    /**
     * The constructor overwrites the DEV default, so a null argument leaves this field null, which
     * getSSLConfig treats as dev.
     */
    private DeviceType deviceType = DeviceType.DEV;

    public ExternalFutureXRKLAPI(Context context, ExtNSDKModuleManager moduleManager, DeviceType deviceType) {
        this.context = context;
        this.moduleManager = moduleManager;
        this.deviceType = deviceType;

        // The module is looked up once by its string key and cast, and all later device calls go
        // through this reference; a non-null value of another type makes the cast throw
        // ClassCastException.
        futureX = (ExtFutureX) moduleManager.getModule("EXT_FUTUREX");
    }

    @Override
    public String getPEDI() throws DeviceException {
        byte[] pedi;
        try {
            pedi = futureX.getPEDI();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
        // A null array from the device is reported as code -1 rather than returned; otherwise the
        // bytes are decoded with the platform default charset.
        if(pedi == null) {
            throw new NSDKDeviceException(-1, "Get PEDI from device: null");
        }
        return new String(pedi);
    }

    @Override
    public void setPEDI(String value) throws DeviceException {
        try {
            // A null value throws NullPointerException before the device is reached.
            futureX.setPEDI(value.getBytes());
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public String getPEDK() throws DeviceException {

        byte[] pedk;
        try {
            pedk = futureX.getPEDK();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
        // Same null rule as getPEDI: code -1 instead of an empty string.
        if(pedk == null) {
            throw new NSDKDeviceException(-1, "Get PEDK from device: null");
        }
        return new String(pedk);
    }

    @Override
    public void setPEDK(String value) throws DeviceException {
        try {
            // Encodes with the platform default charset, which is also the charset getPEDK decodes
            // with.
            futureX.setPEDK(value.getBytes());
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public String getPEDV() throws DeviceException {
        byte[] pedv;
        try {
            pedv = futureX.getPEDV();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
        if(pedv == null) {
            throw new NSDKDeviceException(-1, "Get PEDV from device: null");
        }
        return new String(pedv);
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
            // Returns the device count directly; it is not checked against the size of
            // getInstalledKeyInfo.
            return futureX.getInstalledKeyNum();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }

    @Override
    public List<KeyInfo> getInstalledKeyInfo() throws DeviceException {
        try {
            // A new list is built on each call, so a null or empty device result gives an empty
            // list, never null.
            List<KeyInfo> installedKeyInfoList = new ArrayList<>();
            List<InstalledKeyInfo> keyInfos = futureX.getInstalledKeyInfo();
            if (keyInfos != null && keyInfos.size() > 0) {
                for (InstalledKeyInfo item : keyInfos) {
                    KeyInfo keyInfo = new KeyInfo();
                    keyInfo.setIndex(item.getIndex());
                    // Index, type and usage are copied as the device reports them, with no mapping
                    // through NSDKEnumUtils.
                    keyInfo.setType(item.getType());
                    keyInfo.setUsage(item.getUsage());
                    // A key without a KCV skips setKcv; otherwise its KCV bytes become a hex
                    // string via ByteUtils.
                    if (item.getKCV() != null) {
                        keyInfo.setKcv(ByteUtils.hexString(item.getKCV()));
                    }
                    installedKeyInfoList.add(keyInfo);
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
        String srvCertPathStr;
        String clientCertPathStr;
        String clientPriKeyPathStr;

        // Only PRO picks the pro folder; DEV or null picks dev. For PRO, the server path becomes
        // pro/futurex/ followed by the server cert name.
        if (deviceType == DeviceType.PRO) {
            srvCertPathStr = String.format("pro/futurex/%s", SERVER_CERT_PRO);
            clientCertPathStr = String.format("pro/futurex/%s", CLIENT_CERT_PRO);
            clientPriKeyPathStr = String.format("pro/futurex/%s", CLIENT_PRIVATE_KEY_PRO);
        } else {
            srvCertPathStr = String.format("dev/futurex/%s", SERVER_CERT_DEV);
            clientCertPathStr = String.format("dev/futurex/%s", CLIENT_CERT_DEV);
            clientPriKeyPathStr = String.format("dev/futurex/%s", CLIENT_PRIVATE_KEY_DEV);
        }

        SSLConfig sslConfig = new SSLConfig();
        // The three assets are read as text in this order (server cert, client cert, client
        // private key) and stored unchanged in the config.
        String serverCert = FileUtils.readFromAssets(context, srvCertPathStr);
        sslConfig.setServerCert(serverCert);
        String clientCert = FileUtils.readFromAssets(context, clientCertPathStr);
        sslConfig.setClientCert(clientCert);
        String pk = FileUtils.readFromAssets(context, clientPriKeyPathStr);
        sslConfig.setClientPrivateKey(pk);
        return sslConfig;
    }

    @Override
    public IFutureXHostCommunicator getHostCommunicator() {
        // No communicator is created here; each call returns what getInstance supplies.
        return FutureXTcpCommunicator.getInstance();
    }

    @Override
    public void setDeviceSignCertIndex(byte index) throws DeviceException {
        try {
            // The byte is forwarded as is, so a caller casting the int 200 sends -56.
            futureX.setDeviceSignCertIndex(index);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage());
        }
    }
}
