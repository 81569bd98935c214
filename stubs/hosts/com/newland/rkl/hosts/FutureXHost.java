/* Stand-in key hosts (test sources): see README, "Stand-ins". */
package com.newland.rkl.hosts;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in FutureX host on 127.0.0.1: a TLS server socket that requires a client cert of the
 * stand-in CA, one line in and one bracketed reply out, and HTTPS /rkl/v2/PEDI|PEDK|PEDV/{service_id}
 * (the body a JSON string literal) with the same replies. It hands out its key list on PEDK and
 * answers PEDV with OK when the device reports the KCVs it sent.
 */
public class FutureXHost implements Closeable {
    public final List<HostKey> keys;
    /**
     * When set, PEDV is answered FAIL.
     */
    public volatile boolean failVerification;
    /**
     * The service id of the last HTTPS request.
     */
    public volatile String serviceId;
    /**
     * When set, the TCP host reads requests and never answers.
     */
    public volatile boolean silent;

    private final SSLServerSocket server;
    private final HttpsServer https;
    private String token;

    public FutureXHost(List<HostKey> keys) throws Exception {
        this.keys = keys;
        SSLContext context = HostTls.context("host");
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
                InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(true);
        Thread thread = new Thread(this::serve, "futurex-host");
        thread.setDaemon(true);
        thread.start();

        https = HostTls.https(context, true);
        https.createContext("/rkl/v2/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            serviceId = path.substring(path.lastIndexOf('/') + 1);
            String request = new Gson().fromJson(HostTls.body(exchange), String.class);
            HostTls.reply(exchange, "text/plain", answer(request));
        });
        https.start();
    }

    public int tcpPort() {
        return server.getLocalPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        https.stop(0);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                String line;
                while ((line = in.readLine()) != null) {
                    if (silent) {
                        continue;
                    }
                    out.write(answer(line).getBytes());
                    out.flush();
                }
            } catch (IOException e) {
                // The client went away or the host closed: wait for the next one.
            }
        }
    }

    synchronized String answer(String request) {
        String[] fields = request.trim().split("\\|");
        List<String> kcvs = new ArrayList<>();
        List<String> sent = new ArrayList<>();
        for (HostKey key : keys) {
            kcvs.add(key.kcv);
            sent.add(String.format("%d,%d,%d,%s", key.index, key.type, key.usage, key.kcv));
        }
        boolean tokenOk = fields.length > 1 && fields[1].equals(token);
        switch (fields[0]) {
            case "PEDI":
                token = HostTls.randomHex(8);
                return "[PEDI|" + token + "]";
            case "PEDK":
                return tokenOk ? "[PEDK|" + String.join("|", sent) + "]" : "[PEDK|FAIL]";
            case "PEDV":
                boolean match = tokenOk && String.join(",", kcvs).equals(fields.length > 2 ? fields[2] : "");
                return "[PEDV|" + (match && !failVerification ? "OK" : "FAIL") + "]";
            default:
                return "[" + fields[0] + "|FAIL]";
        }
    }
}
