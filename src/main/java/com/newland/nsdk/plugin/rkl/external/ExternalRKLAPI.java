/*
 * Adapts three external modules (device manager, key manager and crypto) to the key-loading
 * interface. It reads the serial number and device certificate, installs trusted certificates, and
 * exports a session key under a trusted RSA key. It also unwraps TR-31 blocks under that key,
 * signs and verifies, and forwards the atomic init and commit calls. Caller integers become key
 * descriptors, with slot indexes cast to byte. Each NSDKException is rethrown as
 * NSDKDeviceException keeping code, message and cause, except in verify, which returns false.
 */
package com.newland.nsdk.plugin.rkl.external;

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
import com.newland.nsdk.core.api.external.ExtNSDKModuleManager;
import com.newland.nsdk.core.api.external.crypto.ExtCrypto;
import com.newland.nsdk.core.api.external.devicemanager.ExtDeviceManager;
import com.newland.nsdk.core.api.external.keymanager.ExtKeyManager;
import com.newland.nsdk.plugin.rkl.common.DeviceType;
import com.newland.nsdk.plugin.rkl.common.NSDKDeviceException;
import com.newland.nsdk.plugin.rkl.common.utils.FileUtils;
import com.newland.nsdk.plugin.rkl.common.utils.NSDKEnumUtils;
import com.newland.rkl.api.NewlandAPI;
import com.newland.rkl.communicator.nl.INewlandHostCommunicator;
import com.newland.rkl.communicator.nl.v1.NewlandHostCommunicator;
import com.newland.rkl.config.LocationType;
import com.newland.rkl.exception.DeviceException;
import com.newland.rkl.processor.nl.LocationUtils;

public class ExternalRKLAPI implements NewlandAPI {

    /**
     * Single certificate asset name, looked up under a dev or pro folder by getSSLCert.
     */
    private static final String CERT_NAME = "RKMS_TLS_SubCA.crt";

    private Context context;
    private ExtNSDKModuleManager moduleManager;
    private ExtDeviceManager deviceManager;
    private ExtKeyManager keyManager;
    private ExtCrypto crypto;
    /**
     * Overwritten by the constructor; getSSLCert tests for DEV, so null here selects the pro
     * folder.
     */
    private DeviceType deviceType = DeviceType.DEV;

    public ExternalRKLAPI(Context context, ExtNSDKModuleManager moduleManager, DeviceType deviceType) {
        this.context = context;
        this.moduleManager = moduleManager;
        this.deviceType = deviceType;
        // All three modules are resolved once by string key and cast, and every later call uses
        // these references.
        deviceManager = (ExtDeviceManager) moduleManager.getModule("EXT_DEVICE_MANAGER");
        keyManager = (ExtKeyManager) moduleManager.getModule("EXT_KEY_MANAGER");
        crypto = (ExtCrypto) moduleManager.getModule("EXT_CRYPTO");
    }

    @Override
    public byte[] getRandom(int len) throws DeviceException {
        try {
            return crypto.getRandom(len);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getDeviceSN() throws DeviceException {
        try {
            String sn = deviceManager.getSerialNumber();
            // Only the first 12 characters of the serial number are returned; for example, a
            // 16-character serial loses its last 4.
            return sn.substring(0, 12);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getDeviceCert(int index) throws DeviceException {
        // Describes the RSA AUTH key in slot index and asks for its CERTIFICATE info, decoding the
        // bytes with the platform default charset; an index of 300 casts to slot 44.
        AsymmetricKey ak = new AsymmetricKey();
        ak.setKeyID((byte) index);
        ak.setKeyUsage(AsymKeyUsage.AUTH);
        ak.setKeyType(AsymKeyType.RSA);
        try {
            return new String(keyManager.getKeyInfo(KeyInfoID.CERTIFICATE, ak));
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getLocationInfo(int type) throws DeviceException {
        // 1 selects GPS, 0 selects cell location
        if (type == 1) {
            return LocationUtils.getInstance(context).getLocationInfo(LocationType.GPS);
        } else if (type == 0) {
            return LocationUtils.getInstance(context).getLocationInfo(LocationType.CELL_LOCATION);
        } else {
            // Any other value fails with code -6 before location services are touched.
            throw new NSDKDeviceException(-6, String.format("Unsupported location type: %d", type));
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
    public void loadTrustedCert(boolean isSubCA, int index, int certType, String certValue) throws DeviceException {

        // TextUtils.isEmpty rejects both null and the empty string with code -6 before any device
        // call.
        if (TextUtils.isEmpty(certValue)) {
            throw new NSDKDeviceException(-6, "Cert shall not be empty.");
        }

        byte[] cert = certValue.getBytes();
        byte[] certData;
        try {
            // The device must accept the certificate first; its returned data, not the input text,
            // becomes the stored key data and sets the key length.
            certData = keyManager.loadTrustedCert(isSubCA, cert);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }

        AsymmetricKey asymmetricKey = new AsymmetricKey();
        asymmetricKey.setKeyType(AsymKeyType.RSA);
        asymmetricKey.setKeyID((byte) index);
        asymmetricKey.setKeyData(certData);
        asymmetricKey.setKeyLen(certData.length);

        // Only 0 selects AUTH; 1, 2 or any other value selects KEY_DISTRIBUTION, the usage that
        // generateSKEncryptedByTrustedCert later asks for.
        if (certType == 0) {
            asymmetricKey.setKeyUsage(AsymKeyUsage.AUTH);
        } else {
            asymmetricKey.setKeyUsage(AsymKeyUsage.KEY_DISTRIBUTION);
        }

        try {
            // Stores the key in the clear by slot, passing the original certificate bytes
            // alongside; a failure here comes after loadTrustedCert has already succeeded.
            keyManager.generateKey(KeyGenerateMethod.CLEAR, null, null, asymmetricKey, cert);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }

    }

    @Override
    public byte[] generateSKEncryptedByTrustedCert(int index, int skIndex, int skType, int skLen) throws DeviceException {

        // Only slot, type and KEY_DISTRIBUTION usage are filled in, so this matches a key that
        // loadTrustedCert stored in the same slot with a certType other than 0.
        AsymmetricKey publicKey = new AsymmetricKey();
        publicKey.setKeyType(AsymKeyType.RSA);
        publicKey.setKeyUsage(AsymKeyUsage.KEY_DISTRIBUTION);
        publicKey.setKeyID((byte) index);

        SymmetricKey sessionKey = new SymmetricKey();
        sessionKey.setKeyID((byte) skIndex);
        sessionKey.setKeyUsage(KeyUsage.TR31_KEK);
        // skLen goes to the key manager unchanged, with no check here.
        sessionKey.setKeyLen(skLen);

        // 0 gives DES and 1 gives AES; any other type fails with code -6 before the device is
        // called.
        if (skType == 0) {
            sessionKey.setKeyType(KeyType.DES);
        } else if (skType == 1) {
            sessionKey.setKeyType(KeyType.AES);
        } else {
            throw new NSDKDeviceException(-6, String.format("Unsupported session key type: %s", skType));
        }

        AsymAlgorithmParameters parameters = new AsymAlgorithmParameters();
        parameters.setMessageDigestType(MessageDigestType.SHA256);
        // Wrapping uses PKCS #1 v2.1 encoding with SHA-256, while sign and verify use v1.5.
        parameters.setEncodingMode(AsymEncodingMode.PKCS_V21);

        try {
            // The key manager generates the session key for slot skIndex using RANDOM_OUT, and its
            // returned bytes go straight to the caller.
            return keyManager.generateKeyWithAsymKey(KeyGenerateMethod.RANDOM_OUT, parameters, publicKey, sessionKey);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }

    }

    @Override
    public void loadTR31KeyBlock(int skIndex, int skType, int keyIndex, int keyType, int keyUsage, String tr31) throws DeviceException {

        // Null or empty block text fails with code -6 before any descriptor is built.
        if (TextUtils.isEmpty(tr31)) {
            throw new NSDKDeviceException(-6, "Key content shall not be empty.");
        }

        SymmetricKey sessionKey = new SymmetricKey();
        // The KEK is identified only by slot, type and TR31_KEK usage, the same fields
        // generateSKEncryptedByTrustedCert sets for the session key.
        sessionKey.setKeyID((byte) skIndex);

        if (skType == 0) {
            sessionKey.setKeyType(KeyType.DES);
        } else if (skType == 1) {
            sessionKey.setKeyType(KeyType.AES);
        } else {
            throw new NSDKDeviceException(-6, String.format("Unsupported KEK type: %s", skType));
        }

        sessionKey.setKeyUsage(KeyUsage.TR31_KEK);

        SymmetricKey srcKey = new SymmetricKey();
        // Codes are matched on getCode() by NSDKEnumUtils; an unmatched code sets a null type or
        // usage, which is still passed to the key manager.
        srcKey.setKeyType(NSDKEnumUtils.getKeyType(keyType));
        srcKey.setKeyUsage(NSDKEnumUtils.getKeyUsage(keyUsage));
        srcKey.setKeyID((byte) keyIndex);

        // The block text itself is the key data, so its byte count is the length; for example, an
        // ASCII block of 80 characters gives 80.
        byte[] keyData = tr31.getBytes();
        srcKey.setKeyLen(keyData.length);
        srcKey.setKeyData(keyData);

        try {
            // Uses the TR31 method with the KEK as wrapping key and srcKey as target, stored in
            // slot keyIndex cast to byte.
            keyManager.generateKey(KeyGenerateMethod.TR31, null, sessionKey, srcKey, null);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }

    }

    @Override
    public byte[] sign(int index, byte[] plain) throws DeviceException {
        // Signs with the RSA AUTH key in slot index using SHA-256 and PKCS #1 v1.5; the signature
        // bytes come back unchanged.
        AsymmetricKey privateKey = new AsymmetricKey();
        privateKey.setKeyID((byte) index);
        privateKey.setKeyType(AsymKeyType.RSA);
        privateKey.setKeyUsage(AsymKeyUsage.AUTH);

        AsymAlgorithmParameters parameters = new AsymAlgorithmParameters();
        parameters.setMessageDigestType(MessageDigestType.SHA256);
        parameters.setEncodingMode(AsymEncodingMode.PKCS_V15);

        try {
            return crypto.signAsym(privateKey, parameters, plain);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public boolean verify(int index, byte[] data, byte[] signature) throws DeviceException {
        AsymmetricKey publicKey = new AsymmetricKey();
        publicKey.setKeyID((byte) index);
        publicKey.setKeyType(AsymKeyType.RSA);
        publicKey.setKeyUsage(AsymKeyUsage.AUTH);

        AsymAlgorithmParameters parameters = new AsymAlgorithmParameters();
        parameters.setMessageDigestType(MessageDigestType.SHA256);
        parameters.setEncodingMode(AsymEncodingMode.PKCS_V15);

        try {
            // Any NSDKException, not only a bad signature, yields false and is not rethrown; a
            // normal return means the module accepted the signature.
            crypto.verifyAsym(publicKey, parameters, data, signature);
        } catch (NSDKException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void initAtomic() throws DeviceException {
        try {
            // Forwards to the key manager's atomic call; commitAtomic passes the caller's flag
            // through unchanged.
            keyManager.initAtomic();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void commitAtomic(boolean commit) throws DeviceException {
        try {
            keyManager.commitAtomic(commit);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public String getSSLCert() throws DeviceException {
        String certPathStr;
        // Only DEV picks the dev folder; PRO or null picks pro, the opposite default from
        // getSSLConfig in the other adapter.
        if (deviceType == DeviceType.DEV) {
            certPathStr = String.format("dev/newland/%s", CERT_NAME);
        } else {
            certPathStr = String.format("pro/newland/%s", CERT_NAME);
        }

        return FileUtils.readFromAssets(context, certPathStr);
    }

    @Override
    public INewlandHostCommunicator getHostCommunicator() throws DeviceException {
        // Returns what getInstance supplies; nothing is created per adapter.
        return NewlandHostCommunicator.getInstance();
    }
}
