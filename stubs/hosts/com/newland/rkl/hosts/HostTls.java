/* Stand-in key hosts (test sources): see README, "Stand-ins". */
package com.newland.rkl.hosts;

import com.newland.nsdk.core.device.SoftwareDevice;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in hosts' TLS identity (stubs/pki host.crt, for localhost and 127.0.0.1), which is
 * also the key host's S_CERT and E_CERT, and their HTTPS plumbing.
 */
class HostTls {
    static final String HOST_CERT = pem("host.crt");
    static final PrivateKey HOST_KEY;
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        try {
            HOST_KEY = SoftwareDevice.readPrivateKey(SoftwareDevice.readPki("host.key"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String pem(String name) {
        try {
            return new String(SoftwareDevice.readPki(name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static X509Certificate cert(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes()));
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return hex(data);
    }

    static String hex(byte[] data) {
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    /**
     * Presents the named cert of stubs/pki ("host", or "device" for one that names another host);
     * trusts client certs of the stand-in CA.
     */
    static SSLContext context(String name) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setKeyEntry(name, SoftwareDevice.readPrivateKey(SoftwareDevice.readPki(name + ".key")), new char[0],
                new Certificate[]{cert(pem(name + ".crt"))});
        store.setCertificateEntry("ca", cert(pem("ca.crt")));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * An HTTPS server on 127.0.0.1 and an ephemeral port, not started.
     */
    static HttpsServer https(SSLContext context, boolean needClientAuth) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(parameters);
            }
        });
        return server;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes());
    }

    static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] data = body.getBytes();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
