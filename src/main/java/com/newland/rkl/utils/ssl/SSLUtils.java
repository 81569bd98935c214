/*
 * Turns PEM text into an SSLParams pair for a TLS client. Both public methods end in create, which
 * builds a one-entry trust store and a TLS context from it. The two-way path first puts the client
 * key and cert into an in-memory key store, and create hands its key managers to the context.
 * Failures in parsing or setup are rethrown as IllegalArgumentException with the cause kept.
 */
package com.newland.rkl.utils.ssl;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds TLS socket factories from PEM text. Bad PEM or a TLS setup failure throws
 * IllegalArgumentException.
 */
public class SSLUtils {

    /**
     * Empty password for the in-memory key entry; setKeyEntry and kmf.init must use the same one,
     * or the key cannot be read back.
     */
    private static final char[] PASSWORD = new char[0];

    /**
     * Trusts the given cert, and any server cert it signed.
     */
    public static SSLParams getOneWaySslSocketFactory(String certPem) {
        // No key managers are passed, so only the trust side is set up here.
        return create(certPem, null);
    }

    /**
     * Trusts the server cert and presents the client cert with its PKCS#8 private key.
     */
    public static SSLParams getTwoWaySslSocketFactory(SSLConfig config) {
        KeyManagerFactory kmf;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store; setKeyEntry fails on a store that was
            // never loaded.
            keyStore.load(null, null);
            keyStore.setKeyEntry("client", readPrivateKey(config.getClientPrivateKey()), PASSWORD,
                    new Certificate[]{readCert(config.getClientCert())});
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to load client cert or key.", e);
        }
        return create(config.getServerCert(), kmf.getKeyManagers());
    }

    private static SSLParams create(String trustedCertPem, KeyManager[] keyManagers) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            // Only this one cert is trusted, not the platform's default roots.
            trustStore.setCertificateEntry("server", readCert(trustedCertPem));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLParams params = new SSLParams();
            params.trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, tmf.getTrustManagers(), null);
            params.sslSocketFactory = context.getSocketFactory();
            return params;
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to set up TLS.", e);
        }
    }

    private static Certificate readCert(String pem) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(pem.getBytes()));
    }

    private static PrivateKey readPrivateKey(String pem) throws Exception {
        // Strips the BEGIN and END armour lines; the MIME decoder then skips the line breaks left
        // in the body, which the basic decoder would reject.
        String base64 = pem.replaceAll("-----[A-Z ]+-----", "");
        byte[] der = Base64.getMimeDecoder().decode(base64);
        // Only RSA keys in PKCS#8 form are accepted here.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
