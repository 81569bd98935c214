/*
 * Talks to the host over one long-lived TLS socket, shared through a single process-wide instance.
 * init connects, layers TLS over the connection using the factory from SSLUtils, completes the
 * handshake and wraps the streams; it must run before any request. pedi, pedk and pedv all go
 * through sendAndReceive, which writes the request as one line and then blocks the calling thread
 * until a bracket-delimited reply is complete or the deadline passes.
 */
package com.newland.rkl.communicator.futurex.tcp;

import android.text.TextUtils;
import android.util.Log;

import com.newland.rkl.communicator.futurex.FutureXCommunicatorListener;
import com.newland.rkl.communicator.futurex.IFutureXHostCommunicator;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.utils.ssl.SSLConfig;
import com.newland.rkl.utils.ssl.SSLParams;
import com.newland.rkl.utils.ssl.SSLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

public class FutureXTcpCommunicator implements IFutureXHostCommunicator {

    public static final String TAG = "FutureXTcpCommunicator";

    /**
     * Milliseconds (60 * 1000 = 60 s), used both as the socket read timeout and as the overall
     * receive deadline in sendAndReceive.
     */
    private static final int TIMEOUT = 60 * 1000;

    private PrintWriter out;
    private BufferedReader in;
    public SSLSocket socket = null;

    private FutureXTcpCommunicator() {
    }

    public static FutureXTcpCommunicator getInstance() {
        return FutureXTcpCommunicatorHolder.instance;
    }

    private static class FutureXTcpCommunicatorHolder {
        private static FutureXTcpCommunicator instance = new FutureXTcpCommunicator();
    }

    @Override
    public void init(String url, int port, SSLConfig config) throws RKLException {
        try {
            Log.d(TAG, "******** Init SSL params...");
            SSLParams sslParams = SSLUtils.getTwoWaySslSocketFactory(config);

            // A plain socket makes the TCP connection first; the factory then layers TLS over it,
            // using url as the host name for the session.
            socket = (SSLSocket) sslParams.sslSocketFactory.
                    createSocket(new Socket(url, port), url, port, false);
            // Running the handshake now makes certificate or protocol failures surface in init as
            // HANDSHAKE_ERROR rather than on the first write.
            socket.startHandshake();
            socket.setSoTimeout(TIMEOUT);

            // Autoflush is on, so println also flushes; both streams use the default charset.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                    socket.getOutputStream())), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            Log.d(TAG, "******** Finish communicator init.");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RKLException(RKLException.HANDSHAKE_ERROR,
                    String.format("Failed to init RKL TCP socket(%s).", e.getMessage()));
        }
    }

    @Override
    public void pedi(String request, final FutureXCommunicatorListener listener) {
        sendAndReceive(request, listener);
    }

    /**
     * Writes one request and reads one reply synchronously, so the listener is called on this
     * thread before the method returns; onReceive is used only when both '[' and ']' were seen.
     */
    private void sendAndReceive(String request, final FutureXCommunicatorListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener shall not be null.");
        }
        // TextUtils.isEmpty treats both null and "" as empty, so either one reports
        // COMM_SEND_ERROR without writing.
        if (TextUtils.isEmpty(request)) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Request data is null or empty.");
            return;
        }
        // PrintWriter never throws on I/O errors; checkError flushes and reports whether any
        // earlier write failed.
        if (out == null || out.checkError()) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Socket out stream is null or check error.");
            return;
        }

        out.println(request);
        out.flush();

        long startTime = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        // Text before the first '[' is dropped, and text after the first ']' in its read is cut.
        // For example, reads "ok[ab" and then "cd]x" build "[abcd]".
        boolean isStart = false;
        boolean isEnd = false;

        // The response is delimited by '[' and ']'
        String startChar = "[";
        String endChar = "]";
        char[] tempBuf = new char[2048];
        int tempLen = 0;
        // The deadline is checked between reads, and the socket's read timeout ends a read that
        // waits longer than it.
        while (System.currentTimeMillis() - startTime < TIMEOUT) {
            try {
                // At end of stream read returns -1, so the chunk is skipped and the loop keeps
                // polling until the deadline, ending with the timeout error.
                tempLen = in.read(tempBuf);
                if (tempLen > 0) {
                    String tempStr = new String(Arrays.copyOf(tempBuf, tempLen));
                    if (!TextUtils.isEmpty(tempStr)) {
                        if (tempStr.contains(startChar)) {
                            isStart = true;
                            tempStr = tempStr.substring(tempStr.indexOf(startChar));
                        }

                        if (tempStr.contains(endChar)) {
                            tempStr = tempStr.substring(0, tempStr.indexOf(endChar) + 1);
                            isEnd = true;
                        }

                        if (isStart) {
                            Log.d(TAG, "******** TCP receive temp str: " + tempStr);
                            sb.append(tempStr);
                        }

                        // If ']' arrives before any '[', isEnd is set while isStart is false, so
                        // the loop stops and the timeout error is reported.
                        if (isEnd) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // A read that blocks past the socket timeout throws SocketTimeoutException, an
                // IOException, so it is reported here as a receive failure rather than with the
                // timeout message below.
                e.printStackTrace();
                listener.onError(RKLException.COMM_RECEIVE_ERROR,
                        String.format("Failed to receive TCP data(%s)", e.getMessage()));
                return;
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (isStart && isEnd) {
            String result = sb.toString();
            Log.d(TAG, "******** TCP receive: " + result);
            listener.onReceive(result);
        } else {
            listener.onError(RKLException.COMM_RECEIVE_ERROR, "Receive TCP data timeout.");
        }
    }

    @Override
    public void pedk(String request, FutureXCommunicatorListener listener) {
        sendAndReceive(request, listener);
    }

    @Override
    public void pedv(String request, FutureXCommunicatorListener listener) {
        sendAndReceive(request, listener);
    }

    @Override
    public void release() {
        // Closes the TLS socket opened by init; an IOException on close is printed, not rethrown.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
