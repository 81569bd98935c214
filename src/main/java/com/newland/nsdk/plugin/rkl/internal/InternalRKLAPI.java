/*
 * Implements NewlandAPI on top of the core SDK's device manager, key manager and crypto modules,
 * which the constructor looks up once by name. The methods cover the device side of remote key
 * loading: reading the serial number and device certificate, installing trusted certificates,
 * generating a session key under a key distribution certificate, importing TR-31 key blocks, RSA
 * signing and verifying with authentication keys, and grouping key-store writes between initAtomic
 * and commitAtomic. Module failures become NSDKDeviceException with the original code, message and
 * cause, while rejected arguments use code -6. The TLS certificate is read from a fixed system
 * file, and the host link comes from the Newland communicator's getInstance factory.
 */
package com.newland.nsdk.plugin.rkl.internal;

import android.content.Context;
import android.text.TextUtils;

import com.newland.nsdk.core.api.common.crypto.AsymAlgorithmParameters;
import com.newland.nsdk.core.api.common.crypto.AsymEncodingMode;
import com.newland.nsdk.core.api.common.crypto.MessageDigestType;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.AsymKeyType;
import com.newland.nsdk.core.api.common.keymanager.AsymKeyUsage;
import com.newland.nsdk.core.api.common.keymanager.AsymmetricKey;
import com.newland.nsdk.core.api.common.keymanager.KeyGenerateMethod;
import com.newland.nsdk.core.api.common.keymanager.KeyInfoID;
import com.newland.nsdk.core.api.common.keymanager.KeyType;
import com.newland.nsdk.core.api.common.keymanager.KeyUsage;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.nsdk.core.api.internal.NSDKModuleManager;
import com.newland.nsdk.core.api.internal.crypto.Crypto;
import com.newland.nsdk.core.api.internal.devicemanager.DeviceManager;
import com.newland.nsdk.core.api.internal.keymanager.KeyManager;
import com.newland.nsdk.plugin.rkl.common.NSDKDeviceException;
import com.newland.nsdk.plugin.rkl.common.utils.NSDKEnumUtils;
import com.newland.rkl.api.NewlandAPI;
import com.newland.rkl.communicator.nl.INewlandHostCommunicator;
import com.newland.rkl.communicator.nl.v1.NewlandHostCommunicator;
import com.newland.rkl.config.LocationType;
import com.newland.rkl.exception.DeviceException;
import com.newland.rkl.processor.nl.LocationUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InternalRKLAPI implements NewlandAPI {
    /**
     * Path of the PEM file that getSSLCert reads.
     */
    private static final String AUTH_KEY = "/system/etc/rki_pki/ca/RKMS_TLS_SubCA.crt";

    protected NSDKModuleManager moduleManager;
    protected Context context;
    protected DeviceManager deviceManager;
    protected KeyManager keyManager;
    protected Crypto crypto;

    public InternalRKLAPI(Context context, NSDKModuleManager moduleManager) {
        this.context = context;
        this.moduleManager = moduleManager;
        deviceManager = (DeviceManager) moduleManager.getModule("DEVICE_MANAGER");
        keyManager = (KeyManager) moduleManager.getModule("KEY_MANAGER");
        crypto = (Crypto) moduleManager.getModule("CRYPTO");
    }

    @Override
    public String getDeviceSN() throws DeviceException {
        try {
            return deviceManager.getDeviceInfo().getSN();
        } catch (NSDKException e) {
            e.printStackTrace();
            // Unlike the FutureX adapter, the original exception is kept as the cause.
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getDeviceCert(int keyID) throws DeviceException {
        AsymmetricKey asymKey = new AsymmetricKey();
        // Key IDs are narrowed to a byte, so only the low 8 bits are used, e.g. 300 becomes 44.
        asymKey.setKeyID((byte) keyID);
        asymKey.setKeyUsage(AsymKeyUsage.AUTH);
        asymKey.setKeyType(AsymKeyType.RSA);

        try {
            // The certificate is looked up for an RSA authentication key at that ID, and its bytes
            // are decoded with the platform default charset.
            return new String(keyManager.getKeyInfo(KeyInfoID.CERTIFICATE, asymKey));
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getLocationInfo(int type) throws DeviceException {
        // 1: GPS, 0: cell location
        if (type == 1) {
            return LocationUtils.getInstance(context).getLocationInfo(LocationType.GPS);
        } else if (type == 0) {
            return LocationUtils.getInstance(context).getLocationInfo(LocationType.CELL_LOCATION);
        } else {
            // Any type other than 0 or 1 is rejected with code -6 before a location lookup is
            // made.
            throw new NSDKDeviceException(-6, String.format("Unsupported location type: %d", type));
        }
    }

    @Override
    public byte[] getRandom(int len) throws DeviceException {
        try {
            // The length goes unchanged to the crypto module, which decides what to do with zero
            // or negative values.
            return crypto.getRandom(len);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void resetCertStatus() throws DeviceException {
        try {
            keyManager.resetCertStatus();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void loadTrustedCert(boolean isRootCert, int certIndex, int distributionCert, String x509Pem) throws DeviceException {
        // Null and empty PEM text are both rejected with code -6 before the key manager is called.
        if (TextUtils.isEmpty(x509Pem)) {
            throw new NSDKDeviceException(-6, "Cert shall not be empty.");
        }

        byte[] certData = x509Pem.getBytes();
        byte[] publicKeyData;
        try {
            // The key manager takes the certificate bytes and returns its public key bytes, which
            // are then stored as a key of their own.
            publicKeyData = keyManager.loadTrustedCert(isRootCert, certData);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }

        // The public key is stored at certIndex narrowed to a byte, with its length set to the
        // byte count returned above.
        AsymmetricKey publicKey = new AsymmetricKey();
        publicKey.setKeyType(AsymKeyType.RSA);
        publicKey.setKeyID((byte) certIndex);
        publicKey.setKeyData(publicKeyData);
        publicKey.setKeyLen(publicKeyData.length);
        // 0: authentication cert, otherwise key distribution cert
        if (distributionCert == 0) {
            publicKey.setKeyUsage(AsymKeyUsage.AUTH);
        } else {
            publicKey.setKeyUsage(AsymKeyUsage.KEY_DISTRIBUTION);
        }

        try {
            // The raw certificate bytes are passed along with the public key so both are stored
            // together under the same index.
            keyManager.generateKey(KeyGenerateMethod.CLEAR, null, null, publicKey, certData);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public byte[] generateSKEncryptedByTrustedCert(int certIndex, int skIndex, int skType, int skLen) throws DeviceException {
        AsymmetricKey pubKey = new AsymmetricKey();
        pubKey.setKeyType(AsymKeyType.RSA);
        // The public key must already be at certIndex with key distribution usage, as installed by
        // loadTrustedCert with a nonzero distributionCert.
        pubKey.setKeyUsage(AsymKeyUsage.KEY_DISTRIBUTION);
        pubKey.setKeyID((byte) certIndex);

        SymmetricKey sk = new SymmetricKey();
        sk.setKeyID((byte) skIndex);
        sk.setKeyUsage(KeyUsage.TR31_KEK);
        // skLen is passed through unchecked; the key manager decides which lengths it accepts for
        // DES or AES.
        sk.setKeyLen(skLen);
        // 0: TDES, 1: AES
        if (skType == 0) {
            sk.setKeyType(KeyType.DES);
        } else if (skType == 1) {
            sk.setKeyType(KeyType.AES);
        } else {
            throw new NSDKDeviceException(-6, String.format("Unsupported session key type: %s", skType));
        }

        AsymAlgorithmParameters parameters = new AsymAlgorithmParameters();
        parameters.setMessageDigestType(MessageDigestType.SHA256);
        // RSA with PKCS #1 v2.1 encoding and a SHA-256 digest is used to wrap the generated key.
        parameters.setEncodingMode(AsymEncodingMode.PKCS_V21);

        try {
            // A random TR-31 KEK is created at skIndex, and the bytes returned by the key manager
            // go back to the caller unchanged.
            return keyManager.generateKeyWithAsymKey(KeyGenerateMethod.RANDOM_OUT, parameters, pubKey, sk);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void loadTR31KeyBlock(int kekIndex, int kekType, int keyIndex, int keyType, int keyUsage, String tr31Block) throws DeviceException {
        // Null and empty blocks are rejected with code -6 before any key objects are built.
        if (TextUtils.isEmpty(tr31Block)) {
            throw new NSDKDeviceException(-6, "Key content shall not be empty.");
        }

        SymmetricKey kek = new SymmetricKey();
        kek.setKeyID((byte) kekIndex);
        // 0: TDES, 1: AES
        if (kekType == 0) {
            kek.setKeyType(KeyType.DES);
        } else if (kekType == 1) {
            kek.setKeyType(KeyType.AES);
        } else {
            throw new NSDKDeviceException(-6, String.format("Unsupported KEK type: %s", kekType));
        }
        // The KEK must be installed at kekIndex with TR-31 KEK usage, for example by
        // generateSKEncryptedByTrustedCert.
        kek.setKeyUsage(KeyUsage.TR31_KEK);

        SymmetricKey requestKey = new SymmetricKey();
        // The numeric type and usage codes are mapped to SDK enums by NSDKEnumUtils.
        requestKey.setKeyType(NSDKEnumUtils.getKeyType(keyType));
        requestKey.setKeyUsage(NSDKEnumUtils.getKeyUsage(keyUsage));
        requestKey.setKeyID((byte) keyIndex);
        // The block text is stored as-is in the default charset, so the key length is its
        // character count, e.g. an 80-character block gives a length of 80.
        byte[] keyContent = tr31Block.getBytes();
        requestKey.setKeyLen(keyContent.length);
        requestKey.setKeyData(keyContent);

        try {
            // The key manager unwraps the block under the KEK and installs the key at keyIndex.
            keyManager.generateKey(KeyGenerateMethod.TR31, null, kek, requestKey);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public byte[] sign(int certIndex, byte[] data) throws DeviceException {
        AsymmetricKey asymKey = new AsymmetricKey();
        asymKey.setKeyID((byte) certIndex);
        asymKey.setKeyType(AsymKeyType.RSA);
        // The key descriptor and parameters match verify, so a signature made here checks out with
        // verify at the same certIndex.
        asymKey.setKeyUsage(AsymKeyUsage.AUTH);

        AsymAlgorithmParameters parameters = new AsymAlgorithmParameters();
        parameters.setMessageDigestType(MessageDigestType.SHA256);
        // RSA PKCS #1 v1.5 encoding with a SHA-256 digest.
        parameters.setEncodingMode(AsymEncodingMode.PKCS_V15);
        try {
            return crypto.signAsym(asymKey, parameters, data);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public boolean verify(int certIndex, byte[] originalData, byte[] signData) throws DeviceException {
        AsymmetricKey asymKey = new AsymmetricKey();
        asymKey.setKeyID((byte) certIndex);
        asymKey.setKeyType(AsymKeyType.RSA);
        asymKey.setKeyUsage(AsymKeyUsage.AUTH);

        AsymAlgorithmParameters parameters = new AsymAlgorithmParameters();
        parameters.setMessageDigestType(MessageDigestType.SHA256);
        parameters.setEncodingMode(AsymEncodingMode.PKCS_V15);
        try {
            // Any NSDKException, whether a bad signature or a device or key error, yields false,
            // so callers can't tell the two apart.
            crypto.verifyAsym(asymKey, parameters, originalData, signData);
        } catch (NSDKException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void initAtomic() throws DeviceException {
        try {
            // Starts a group of key-store changes that commitAtomic later keeps or discards.
            keyManager.initAtomic();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void commitAtomic(boolean isCommit) throws DeviceException {
        try {
            // true keeps the changes made since initAtomic, and false discards them.
            keyManager.commitAtomic(isCommit);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getSSLCert() throws DeviceException {
        BufferedReader bufReader = null;
        StringBuffer sslBufStr = null;
        try {
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(AUTH_KEY)));

            boolean flag = false;
            String line = null;
            sslBufStr = new StringBuffer();
            // Lines before the first line that exactly matches the BEGIN CERTIFICATE marker are
            // skipped, and every later line is kept with a newline added; if the marker is
            // missing, an empty string is returned.
            while ((line = bufReader.readLine()) != null) {
                if (line.equals("-----BEGIN CERTIFICATE-----")) {
                    flag = true;
                }
                if (flag) {
                    sslBufStr.append(line + "\n");
                }
            }
            return sslBufStr.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file is reported as code -1 with the IOException as cause.
            throw new NSDKDeviceException(-1, "Failed to read SSL cert.", e);
        } finally {
            // The reader is closed on both success and failure, and a failure to close is only
            // printed.
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public INewlandHostCommunicator getHostCommunicator() throws DeviceException {
        // The communicator comes from NewlandHostCommunicator.getInstance; none is created per
        // object.
        return NewlandHostCommunicator.getInstance();
    }
}
