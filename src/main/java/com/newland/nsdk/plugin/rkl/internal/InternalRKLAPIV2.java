/*
 * Adapts the Newland RKL V2 device interface to the NSDK. ECDHE setup, key-pair generation and
 * session-key derivation go through one ECDHEImpl that the instance keeps from init through
 * release. The derived key's check value is then read back through the KEY_MANAGER module and
 * compared with the one the server sent. Each NSDKException from these calls is printed and
 * rethrown as an NSDKDeviceException with the same code and message, so callers see only
 * DeviceException.
 */
package com.newland.nsdk.plugin.rkl.internal;

import android.content.Context;

import com.newland.nsdk.core.api.common.crypto.MessageDigestType;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.ECCType;
import com.newland.nsdk.core.api.common.keymanager.KDFInfo;
import com.newland.nsdk.core.api.common.keymanager.KDFType;
import com.newland.nsdk.core.api.common.keymanager.KeyInfoID;
import com.newland.nsdk.core.api.common.keymanager.KeyType;
import com.newland.nsdk.core.api.common.keymanager.KeyUsage;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.nsdk.core.api.internal.NSDKModuleManager;
import com.newland.nsdk.core.api.internal.ecdhe.ECDHE;
import com.newland.nsdk.core.api.internal.keymanager.KeyManager;
import com.newland.nsdk.core.internal.ecdhe.ECDHEImpl;
import com.newland.nsdk.plugin.rkl.common.NSDKDeviceException;
import com.newland.rkl.api.ECDHESessionKey;
import com.newland.rkl.api.NewlandAPIV2;
import com.newland.rkl.communicator.nl.INewlandHostCommunicator;
import com.newland.rkl.communicator.nl.v2.NewlandHostCommunicatorV2;
import com.newland.rkl.exception.DeviceException;
import com.newland.rkl.utils.ByteUtils;

/**
 * Internal API for NSDK and NewlandRKL V2
 *
 */
public class InternalRKLAPIV2 extends InternalRKLAPI implements NewlandAPIV2 {

    private ECDHE ecdhe;
    private KeyManager keyManager;

    public InternalRKLAPIV2(Context context, NSDKModuleManager moduleManager) {
        super(context, moduleManager);
        ecdhe = new ECDHEImpl();
        // Looked up once here; generateECHDESessionKey relies on it to read the new key's KCV.
        keyManager = (KeyManager) moduleManager.getModule("KEY_MANAGER");
    }

    @Override
    public INewlandHostCommunicator getHostCommunicator() throws DeviceException {
        // Returns the shared V2 communicator singleton rather than a new one per call.
        return NewlandHostCommunicatorV2.getInstance();
    }

    @Override
    public void initECDHE() throws DeviceException {
        try {
            ecdhe.init();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void releaseECDHE() throws DeviceException {
        try {
            ecdhe.release();
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public byte[] generateECHDEKeyPair(int curve) throws DeviceException {
        // Curve codes map 0 to P-256, 1 to P-384 and 2 to P-521; any other code leaves eccType
        // null and passes it on as is.
        ECCType eccType = null;
        if (curve == 0) {
            eccType = ECCType.P_256;
        } else if (curve == 1) {
            eccType = ECCType.P_384;
        } else if (curve == 2) {
            eccType = ECCType.P_521;
        }
        try {
            byte[] pubKey = ecdhe.generateKeyPair(eccType);
            // Prefix the uncompressed point marker
            byte[] ret = new byte[pubKey.length + 1];
            // For example, a 64-byte raw key becomes 65 bytes: 0x04 followed by the key bytes.
            ret[0] = 0x04;
            System.arraycopy(pubKey, 0, ret, 1, pubKey.length);
            return ret;
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
    }

    @Override
    public void generateECHDESessionKey(ECDHESessionKey sk, byte[] salt, byte[] info, byte[] peerPubKey) throws
            DeviceException {
        SymmetricKey skInfo = new SymmetricKey();
        // Only types 0 (DES) and 1 (AES) are accepted; any other type fails with code -6 before
        // anything is derived.
        if (sk.getSKType() == 0) {
            skInfo.setKeyType(KeyType.DES);
        } else if (sk.getSKType() == 1) {
            skInfo.setKeyType(KeyType.AES);
        } else {
            throw new NSDKDeviceException(-6, String.format("Unsupported session key type: %s", sk.getSKType()));
        }
        // The derived key is stored as a TR-31 key-encryption key under the ID and length given in
        // sk, and is derived with HKDF over SHA-256 using the given salt and info.
        skInfo.setKeyUsage(KeyUsage.TR31_KEK);
        skInfo.setKeyID(sk.getSKID());
        skInfo.setKeyLen(sk.getSKLen());
        KDFInfo kdfInfo = new KDFInfo();
        kdfInfo.setKDFType(KDFType.HKDF);
        kdfInfo.setMessageDigestType(MessageDigestType.SHA256);
        kdfInfo.setSalt(salt);
        kdfInfo.setInfo(info);

        byte[] kcv = null;
        try {
            ecdhe.generateSessionKey(skInfo, kdfInfo, peerPubKey);
            // The KCV is read using the same SymmetricKey descriptor that generateSessionKey just
            // stored under, so it is the check value of the key now on the device.
            kcv = keyManager.getKeyInfo(KeyInfoID.KCV, skInfo);
        } catch (NSDKException e) {
            e.printStackTrace();
            throw new NSDKDeviceException(e.getCode(), e.getMessage(), e);
        }
        String kcvStrLocal = kcv == null ? "" : ByteUtils.hexString(kcv);
        String kcvStrServer = sk.getKCV() == null ? "" : ByteUtils.hexString(sk.getKCV());
        // Either hex string may be a prefix of the other, so a short KCV still matches a longer
        // one: local A1B2C3D4 and server A1B2C3 pass, while server A1B2C4 fails with code -1009.
        if (!kcvStrLocal.startsWith(kcvStrServer) && !kcvStrServer.startsWith(kcvStrLocal)) {
            throw new NSDKDeviceException(-1009, String.format("Session key kcv: %s, server kcv: %s", kcvStrLocal, kcvStrServer));
        }
    }
}
