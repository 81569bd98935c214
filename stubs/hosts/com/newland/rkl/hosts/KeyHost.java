/* Stand-in key hosts (test sources): see README, "Stand-ins". */
package com.newland.rkl.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.newland.nsdk.core.api.common.keymanager.ECCType;
import com.newland.nsdk.core.api.common.keymanager.KeyType;
import com.newland.nsdk.core.device.SoftwareDevice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stand-in NLRKI (kas/v1/rki) and NLRKIV2 (kas/v2/rki) key host: HTTPS on 127.0.0.1 with Gson
 * bodies. It checks each request's token and its signature with the device cert of the
 * initiation, signs each response with its S_CERT key, and hands its key list out MAX_KN at a
 * time, answering the verification 01 while keys remain. One session at a time.
 */
public class KeyHost implements Closeable {
    public final List<HostKey> keys;
    /**
     * V1: the SK_TYPE it asks for (0: 24-byte, 1: 16-byte session key).
     */
    public volatile int skType;
    /**
     * V2: the curve code (0: P-256, 1: P-384, 2: P-521) and the derive algorithm (T3 or A3).
     */
    public volatile String curveType = "0";
    public volatile String deriveAlg = "T3";
    /**
     * The S_CERT it presents; its signatures are made with the host key whatever this holds.
     */
    public volatile String sCert = HostTls.HOST_CERT;
    /**
     * When set, the token of the initiation has expired by the key request.
     */
    public volatile boolean expireTokens;
    /**
     * When set, verification replies carry a signature over other data.
     */
    public volatile boolean badVerificationSignature;
    /**
     * The last initiation and verification requests received.
     */
    public volatile JsonObject initiation;
    public volatile JsonObject verification;

    private final HttpsServer server;
    private PublicKey deviceKey;
    private String token;
    private String kdhRn;
    private int sent;

    public KeyHost(List<HostKey> keys) throws Exception {
        this(keys, "host");
    }

    /**
     * A host whose TLS identity is the named cert of stubs/pki.
     */
    public KeyHost(List<HostKey> keys, String tlsName) throws Exception {
        this.keys = keys;
        server = HostTls.https(HostTls.context(tlsName), false);
        server.createContext("/kas/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean v2 = path.startsWith("/kas/v2/");
        JsonObject request = JsonParser.parseString(HostTls.body(exchange)).getAsJsonObject();
        JsonObject response;
        try {
            if (path.endsWith("/initation")) {
                response = initiate(request, v2);
            } else if (path.endsWith("/requestkey")) {
                response = requestKey(request, v2);
            } else {
                response = verify(request);
            }
        } catch (Exception e) {
            response = status("98", "Host error: " + e);
        }
        HostTls.reply(exchange, "application/json", response.toString());
    }

    private JsonObject initiate(JsonObject request, boolean v2) throws Exception {
        initiation = request;
        deviceKey = HostTls.cert(request.get("S_CERT").getAsString()).getPublicKey();
        token = HostTls.randomHex(8);
        kdhRn = HostTls.randomHex(4);
        sent = 0;

        JsonObject response = status("00", "");
        response.addProperty("KDH_RN", kdhRn);
        response.addProperty("S_TOKEN", token);
        response.addProperty("S_CERT", sCert);
        if (v2) {
            response.addProperty("CURVE_TYPE", curveType);
            response.addProperty("DH_DERIVE_KEY_ALG", deriveAlg);
        } else {
            response.addProperty("E_CERT", HostTls.HOST_CERT);
            response.addProperty("SK_TYPE", skType);
        }
        if (expireTokens) {
            token = null;
        }
        return response;
    }

    private JsonObject requestKey(JsonObject request, boolean v2) throws Exception {
        String krdRn = text(request, "KRD_RN");
        String signed = v2
                ? join(request, kdhRn, "MAX_KN", "KRD_RN", "CURVE_TYPE", "DH_KRD_PUB_KEY", "DH_DERIVE_KEY_ALG")
                : join(request, kdhRn, "MAX_KN", "KRD_RN", "SK_TYPE", "SK", "PAD");
        JsonObject refused = check(request, signed);
        if (refused != null) {
            return refused;
        }

        String newKdhRn = HostTls.randomHex(4);
        String sessionKeyText = "";
        JsonObject response = status("00", "");
        if (v2) {
            sessionKeyText = agree(request, krdRn, newKdhRn, response);
        } else {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, HostTls.HOST_KEY, SoftwareDevice.OAEP);
            int length = cipher.doFinal(HexFormat.of().parseHex(text(request, "SK"))).length;
            if (length != (skType == 0 ? 24 : 16)) {
                return status("05", "Session key length " + length + " does not match SK_TYPE.");
            }
        }

        List<HostKey> batch = keys.subList(sent, Math.min(keys.size(), sent + request.get("MAX_KN").getAsInt()));
        sent += batch.size();
        JsonArray list = new JsonArray();
        StringBuilder listText = new StringBuilder();
        for (HostKey key : batch) {
            JsonObject item = new JsonObject();
            item.addProperty("name", key.name);
            item.addProperty("value", key.value);
            item.addProperty("index", key.index);
            item.addProperty("type", key.type);
            item.addProperty("usage", key.usage);
            item.addProperty("kcv", key.kcv);
            list.add(item);
            listText.append(key.name).append(key.value).append(key.index).append(key.type).append(key.usage)
                    .append(key.kcv);
        }
        response.addProperty("KN", batch.size());
        response.addProperty("KDH_RN", newKdhRn);
        response.addProperty("PKG_NAME", "stand-in");
        response.addProperty("PKG_ID", "1");
        response.add("KEY_LIST", list);
        response.addProperty("S_TOKEN", token);
        response.addProperty("SIG", sign(krdRn + "00" + batch.size() + newKdhRn + "stand-in" + "1" + listText
                + sessionKeyText));
        kdhRn = newKdhRn;
        return response;
    }

    /**
     * V2: ECDH with the device's DH_KRD_PUB_KEY and the session key derived as the device does;
     * adds DH_KDH_PUB_KEY, DH_SHARED_INFO and SK_KCV, and returns them as the signed text.
     */
    private String agree(JsonObject request, String krdRn, String newKdhRn, JsonObject response)
            throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(ECCType.values()[Integer.parseInt(curveType)].getCurveName()));
        KeyPair pair = generator.generateKeyPair();
        byte[] devicePoint = HexFormat.of().parseHex(text(request, "DH_KRD_PUB_KEY").substring(2));
        String sharedInfo = HostTls.randomHex(8);
        boolean des = "T3".equals(deriveAlg);
        byte[] sessionKey = SoftwareDevice.hkdf((krdRn + newKdhRn).getBytes(),
                SoftwareDevice.agree(pair.getPrivate(), devicePoint), HexFormat.of().parseHex(sharedInfo),
                des ? 24 : 32);
        String publicKey = "04" + HostTls.hex(SoftwareDevice.publicPoint((ECPublicKey) pair.getPublic()));
        String kcv = HostTls.hex(SoftwareDevice.kcv(des ? KeyType.DES : KeyType.AES, sessionKey));
        response.addProperty("DH_KDH_PUB_KEY", publicKey);
        response.addProperty("DH_SHARED_INFO", sharedInfo);
        response.addProperty("SK_KCV", kcv);
        return publicKey + sharedInfo + kcv;
    }

    private JsonObject verify(JsonObject request) throws Exception {
        verification = request;
        StringBuilder results = new StringBuilder(kdhRn);
        for (JsonElement result : request.getAsJsonArray("RESULT")) {
            results.append(join(result.getAsJsonObject(), "", "name", "result", "errmsg"));
        }
        JsonObject refused = check(request, results + text(request, "KRD_RN"));
        if (refused != null) {
            return refused;
        }
        String status = sent < keys.size() ? "01" : "00";
        kdhRn = HostTls.randomHex(4);
        JsonObject response = status(status, "");
        response.addProperty("KDH_RN", kdhRn);
        response.addProperty("SIG", sign((badVerificationSignature ? "" : text(request, "KRD_RN")) + status + kdhRn));
        return response;
    }

    /**
     * null when the token is the session's and the signature verifies, else the refusal.
     */
    private JsonObject check(JsonObject request, String signed) throws GeneralSecurityException {
        if (token == null || !token.equals(text(request, "S_TOKEN"))) {
            return status("03", "S_TOKEN is invalid or expired.");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(deviceKey);
        verifier.update(MessageDigest.getInstance("SHA-256").digest(signed.getBytes()));
        if (!verifier.verify(HexFormat.of().parseHex(text(request, "SIG")))) {
            return status("04", "Signature does not verify.");
        }
        return null;
    }

    private String sign(String text) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(HostTls.HOST_KEY);
        signer.update(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
        return HostTls.hex(signer.sign());
    }

    private static JsonObject status(String status, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("STATUS", status);
        response.addProperty("MSG", message);
        return response;
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "null" : element.getAsString();
    }

    /**
     * The prefix, then the fields' text in order, with no separators, as the processors sign.
     */
    private static String join(JsonObject object, String prefix, String... names) {
        StringBuilder builder = new StringBuilder(prefix);
        for (String name : names) {
            builder.append(text(object, name));
        }
        return builder.toString();
    }
}
