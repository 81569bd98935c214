/* Stand-in for the device SDK (NSDK): one software device behind every module name, with real JCA
 * crypto. See README, "Stand-ins". */
package com.newland.nsdk.core.device;

import com.newland.nsdk.core.api.common.crypto.AsymAlgorithmParameters;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.common.keymanager.AsymKeyUsage;
import com.newland.nsdk.core.api.common.keymanager.AsymmetricKey;
import com.newland.nsdk.core.api.common.keymanager.ECCType;
import com.newland.nsdk.core.api.common.keymanager.InstalledKeyInfo;
import com.newland.nsdk.core.api.common.keymanager.KDFInfo;
import com.newland.nsdk.core.api.common.keymanager.Key;
import com.newland.nsdk.core.api.common.keymanager.KeyGenerateMethod;
import com.newland.nsdk.core.api.common.keymanager.KeyInfoID;
import com.newland.nsdk.core.api.common.keymanager.KeyType;
import com.newland.nsdk.core.api.common.keymanager.KeyUsage;
import com.newland.nsdk.core.api.common.keymanager.SymmetricKey;
import com.newland.nsdk.core.api.common.utils.ISOUtils;
import com.newland.nsdk.core.api.external.ExtNSDKModuleManager;
import com.newland.nsdk.core.api.external.devicemanager.ExtDeviceManager;
import com.newland.nsdk.core.api.internal.NSDKModuleManager;
import com.newland.nsdk.core.api.internal.crypto.Crypto;
import com.newland.nsdk.core.api.internal.devicemanager.DeviceInfo;
import com.newland.nsdk.core.api.internal.devicemanager.DeviceManager;
import com.newland.nsdk.core.api.internal.ecdhe.ECDHE;
import com.newland.nsdk.core.api.internal.futurex.FutureX;
import com.newland.nsdk.core.api.internal.keymanager.KeyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * A terminal in software. It holds a serial number, its RSA auth key and cert (stubs/pki) at the
 * auth index it is given, the public keys of trusted certs by (index, usage), symmetric keys by
 * index, and the FutureX state. Setting it up writes the stand-in TLS CA where the terminal keeps
 * the key host's CA.
 */
public class SoftwareDevice implements NSDKModuleManager, ExtNSDKModuleManager, DeviceManager, ExtDeviceManager,
        KeyManager, Crypto, ECDHE, FutureX {

    public static final String TLS_CA_FILE = "/system/etc/rki_pki/ca/RKMS_TLS_SubCA.crt";
    /**
     * RSA OAEP with SHA-256 and MGF1 SHA-256: how RANDOM_OUT hands a session key out.
     */
    public static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    private static final int NO_KEY = -1001;
    private static final int BAD_ARGUMENT = -1002;
    private static final int CRYPTO_ERROR = -1003;
    private static final int BAD_REPLY = -1004;
    private static final List<String> MODULES = Arrays.asList("DEVICE_MANAGER", "KEY_MANAGER", "CRYPTO",
            "FUTUREX", "EXT_DEVICE_MANAGER", "EXT_KEY_MANAGER", "EXT_CRYPTO", "EXT_FUTUREX");
    private static volatile SoftwareDevice current;

    private final SecureRandom random = new SecureRandom();
    private final String serialNumber;
    private final byte authIndex;
    private final byte[] authCert;
    private final PrivateKey authKey;
    private final Map<String, PublicKey> trustedKeys = new HashMap<>();
    private Map<Byte, SymmetricKey> keys = new HashMap<>();
    private Map<Byte, SymmetricKey> atomicKeys;
    private KeyPair ecdheKeyPair;
    private byte signCertIndex;
    private String token;
    private volatile List<InstalledKeyInfo> installedKeys = new ArrayList<>();

    public SoftwareDevice(String serialNumber, int authIndex) {
        this.serialNumber = serialNumber;
        this.authIndex = (byte) authIndex;
        try {
            authCert = readPki("device.crt");
            authKey = readPrivateKey(readPki("device.key"));
            Path caFile = Paths.get(TLS_CA_FILE);
            Files.createDirectories(caFile.getParent());
            Files.write(caFile, readPki("ca.crt"));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Failed to set up the stand-in device.", e);
        }
        current = this;
    }

    /**
     * The device set up last: ECDHEImpl works on its key store.
     */
    public static SoftwareDevice current() {
        return current;
    }

    /**
     * A file of the stand-in PKI, from the class path.
     */
    public static byte[] readPki(String name) throws IOException {
        try (InputStream in = SoftwareDevice.class.getResourceAsStream("/pki/" + name)) {
            return in.readAllBytes();
        }
    }

    public static PrivateKey readPrivateKey(byte[] pkcs8Pem) throws GeneralSecurityException {
        String base64 = new String(pkcs8Pem).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }

    /**
     * The first 3 bytes of the key encrypting a zero block.
     */
    public static byte[] kcv(KeyType type, byte[] key) throws GeneralSecurityException {
        Cipher cipher;
        if (type == KeyType.AES) {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        } else {
            // A double-length key is used as K1 K2 K1.
            byte[] des = Arrays.copyOf(key, 24);
            if (key.length == 16) {
                System.arraycopy(key, 0, des, 16, 8);
            }
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des, "DESede"));
        }
        return Arrays.copyOf(cipher.doFinal(new byte[cipher.getBlockSize()]), 3);
    }

    /**
     * HKDF with HMAC-SHA256 (RFC 5869); a null salt or info counts as empty.
     */
    public static byte[] hkdf(byte[] salt, byte[] secret, byte[] info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] out = new byte[length];
        byte[] block = new byte[0];
        for (int done = 0, i = 1; done < length; i++) {
            mac.update(block);
            mac.update(info == null ? new byte[0] : info);
            mac.update((byte) i);
            block = mac.doFinal();
            System.arraycopy(block, 0, out, done, Math.min(block.length, length - done));
            done += block.length;
        }
        return out;
    }

    /**
     * The public point as X||Y, each coordinate as long as the curve's field.
     */
    public static byte[] publicPoint(ECPublicKey key) {
        int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] point = new byte[2 * size];
        unsigned(key.getW().getAffineX(), point, 0, size);
        unsigned(key.getW().getAffineY(), point, size, size);
        return point;
    }

    /**
     * ECDH of the private key with the peer's X||Y on the same curve.
     */
    public static byte[] agree(PrivateKey own, byte[] peerPoint) throws GeneralSecurityException {
        int size = peerPoint.length / 2;
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOf(peerPoint, size)),
                new BigInteger(1, Arrays.copyOfRange(peerPoint, size, peerPoint.length)));
        PublicKey peer = KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, ((ECPrivateKey) own).getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(peer, true);
        return agreement.generateSecret();
    }

    private static void unsigned(BigInteger value, byte[] out, int offset, int size) {
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - length, out, offset + size - length, length);
    }

    @Override
    public Object getModule(String name) {
        return MODULES.contains(name) ? this : null;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo(serialNumber);
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public byte[] getRandom(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    @Override
    public byte[] signAsym(AsymmetricKey key, AsymAlgorithmParameters parameters, byte[] data) throws NSDKException {
        if (key.getKeyID() != authIndex || key.getKeyUsage() != AsymKeyUsage.AUTH) {
            throw new NSDKException(NO_KEY, String.format("No private key at %d.", key.getKeyID()));
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(authKey);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new NSDKException(CRYPTO_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void verifyAsym(AsymmetricKey key, AsymAlgorithmParameters parameters, byte[] data, byte[] signature)
            throws NSDKException {
        PublicKey publicKey = trustedKey(key);
        boolean verified;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data);
            verified = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            throw new NSDKException(CRYPTO_ERROR, e.getMessage(), e);
        }
        if (!verified) {
            throw new NSDKException(CRYPTO_ERROR, "Signature does not verify.");
        }
    }

    @Override
    public byte[] getKeyInfo(KeyInfoID id, Key key) throws NSDKException {
        SymmetricKey stored = keys.get(key.getKeyID());
        try {
            if (id == KeyInfoID.CERTIFICATE && key.getKeyID() == authIndex) {
                return authCert;
            } else if (id == KeyInfoID.KCV && stored != null) {
                return kcv(stored.getKeyType(), stored.getKeyData());
            }
        } catch (GeneralSecurityException e) {
            throw new NSDKException(CRYPTO_ERROR, e.getMessage(), e);
        }
        throw new NSDKException(NO_KEY, String.format("No %s at %d.", id, key.getKeyID()));
    }

    @Override
    public void resetCertStatus() {
        trustedKeys.clear();
    }

    @Override
    public byte[] loadTrustedCert(boolean isRoot, byte[] cert) throws NSDKException {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))
                    .getPublicKey().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new NSDKException(BAD_ARGUMENT, e.getMessage(), e);
        }
    }

    @Override
    public void generateKey(KeyGenerateMethod method, AsymAlgorithmParameters parameters, Key kek, Key key,
                            byte[] data) throws NSDKException {
        if (method == KeyGenerateMethod.TR31) {
            generateKey(method, parameters, kek, key);
        } else if (method == KeyGenerateMethod.CLEAR && key instanceof AsymmetricKey) {
            try {
                trustedKeys.put(slot(key.getKeyID(), ((AsymmetricKey) key).getKeyUsage()),
                        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getKeyData())));
            } catch (GeneralSecurityException e) {
                throw new NSDKException(BAD_ARGUMENT, e.getMessage(), e);
            }
        } else {
            throw new NSDKException(BAD_ARGUMENT, String.format("Unsupported method: %s.", method));
        }
    }

    /**
     * TR31: needs a TR31_KEK of the given type at the KEK index. The stand-in keeps the block as
     * it is: it does not unwrap TR-31.
     */
    @Override
    public void generateKey(KeyGenerateMethod method, AsymAlgorithmParameters parameters, Key kek, Key key)
            throws NSDKException {
        SymmetricKey wrapping = keys.get(kek.getKeyID());
        SymmetricKey block = (SymmetricKey) key;
        if (method != KeyGenerateMethod.TR31 || block.getKeyType() == null || block.getKeyUsage() == null) {
            throw new NSDKException(BAD_ARGUMENT, "Unsupported method, key type or key usage.");
        }
        if (wrapping == null || wrapping.getKeyUsage() != KeyUsage.TR31_KEK
                || wrapping.getKeyType() != ((SymmetricKey) kek).getKeyType()) {
            throw new NSDKException(NO_KEY, String.format("No TR-31 KEK at %d.", kek.getKeyID()));
        }
        keys.put(block.getKeyID(), block);
    }

    @Override
    public byte[] generateKeyWithAsymKey(KeyGenerateMethod method, AsymAlgorithmParameters parameters,
                                         AsymmetricKey publicKey, SymmetricKey key) throws NSDKException {
        if (method != KeyGenerateMethod.RANDOM_OUT) {
            throw new NSDKException(BAD_ARGUMENT, String.format("Unsupported method: %s.", method));
        }
        PublicKey encryptionKey = trustedKey(publicKey);
        byte[] clear = getRandom(key.getKeyLen());
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, OAEP);
            byte[] encrypted = cipher.doFinal(clear);
            store(key, clear);
            return encrypted;
        } catch (GeneralSecurityException e) {
            throw new NSDKException(CRYPTO_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void initAtomic() {
        atomicKeys = new HashMap<>(keys);
    }

    @Override
    public void commitAtomic(boolean commit) throws NSDKException {
        if (!commit && atomicKeys != null) {
            keys = atomicKeys;
        }
        atomicKeys = null;
    }

    @Override
    public void init() {
        ecdheKeyPair = null;
    }

    @Override
    public void release() {
        ecdheKeyPair = null;
    }

    @Override
    public byte[] generateKeyPair(ECCType type) throws NSDKException {
        if (type == null) {
            throw new NSDKException(BAD_ARGUMENT, "Unsupported curve.");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(type.getCurveName()));
            ecdheKeyPair = generator.generateKeyPair();
            return publicPoint((ECPublicKey) ecdheKeyPair.getPublic());
        } catch (GeneralSecurityException e) {
            throw new NSDKException(CRYPTO_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void generateSessionKey(SymmetricKey key, KDFInfo kdfInfo, byte[] peerPublicKey) throws NSDKException {
        if (ecdheKeyPair == null) {
            throw new NSDKException(NO_KEY, "No ECDHE key pair.");
        }
        try {
            byte[] secret = agree(ecdheKeyPair.getPrivate(), peerPublicKey);
            store(key, hkdf(kdfInfo.getSalt(), secret, kdfInfo.getInfo(), key.getKeyLen()));
        } catch (GeneralSecurityException e) {
            throw new NSDKException(CRYPTO_ERROR, e.getMessage(), e);
        }
    }

    @Override
    public void setWorkDirectory(String path) {
        // The stand-in keeps its state in memory.
    }

    @Override
    public void setDeviceSignCertIndex(byte index) {
        signCertIndex = index;
    }

    @Override
    public byte[] getPEDI() {
        return String.format("PEDI|%s|%d", serialNumber, signCertIndex).getBytes();
    }

    @Override
    public void setPEDI(byte[] reply) throws NSDKException {
        token = fields(reply, "PEDI")[0];
    }

    @Override
    public byte[] getPEDK() {
        return ("PEDK|" + token).getBytes();
    }

    /**
     * Installs the keys of a reply [PEDK|index,type,usage,kcv|...].
     */
    @Override
    public void setPEDK(byte[] reply) throws NSDKException {
        List<InstalledKeyInfo> received = new ArrayList<>();
        try {
            for (String key : fields(reply, "PEDK")) {
                String[] parts = key.split(",");
                received.add(new InstalledKeyInfo(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), HexFormat.of().parseHex(parts[3])));
            }
        } catch (RuntimeException e) {
            throw new NSDKException(BAD_REPLY, "Unexpected reply: " + new String(reply), e);
        }
        installedKeys = received;
    }

    @Override
    public byte[] getPEDV() {
        List<String> kcvs = new ArrayList<>();
        for (InstalledKeyInfo key : installedKeys) {
            kcvs.add(ISOUtils.hexString(key.getKCV()));
        }
        return String.format("PEDV|%s|%s", token, String.join(",", kcvs)).getBytes();
    }

    @Override
    public void setPEDV(byte[] reply) throws NSDKException {
        if (!"OK".equals(fields(reply, "PEDV")[0])) {
            throw new NSDKException(BAD_REPLY, "The host refused the keys: " + new String(reply));
        }
    }

    @Override
    public int getInstalledKeyNum() {
        return installedKeys.size();
    }

    @Override
    public List<InstalledKeyInfo> getInstalledKeyInfo() {
        return installedKeys;
    }

    private static String[] fields(byte[] reply, String command) throws NSDKException {
        String text = new String(reply);
        String prefix = "[" + command + "|";
        if (!text.startsWith(prefix) || !text.endsWith("]")) {
            throw new NSDKException(BAD_REPLY, "Unexpected reply: " + text);
        }
        return text.substring(prefix.length(), text.length() - 1).split("\\|");
    }

    private static String slot(byte index, AsymKeyUsage usage) {
        return index + "/" + usage;
    }

    private PublicKey trustedKey(AsymmetricKey key) throws NSDKException {
        PublicKey publicKey = trustedKeys.get(slot(key.getKeyID(), key.getKeyUsage()));
        if (publicKey == null) {
            throw new NSDKException(NO_KEY, String.format("No %s key at %d.", key.getKeyUsage(), key.getKeyID()));
        }
        return publicKey;
    }

    private void store(SymmetricKey info, byte[] data) {
        SymmetricKey key = new SymmetricKey();
        key.setKeyID(info.getKeyID());
        key.setKeyType(info.getKeyType());
        key.setKeyUsage(info.getKeyUsage());
        key.setKeyLen(data.length);
        key.setKeyData(data);
        keys.put(key.getKeyID(), key);
    }
}
