/*
 * Runs a FutureX remote key loading session as a chain of host exchanges. start checks its inputs
 * and then, on a TaskExecutor task, builds the host communicator and selects the device signing
 * cert index. It then runs three steps in a fixed order: PEDI, PEDK, then PEDV. In each step the
 * value is read from the device and sent to the host, and the host's reply is written back to the
 * device before the next step begins. A failure at any point calls end, which reports to the
 * listener, disables TaskExecutor and releases the communicator. Because there is one shared
 * instance, the status field stops a second run from starting while one is active.
 */
package com.newland.rkl.processor.futurex;

import android.util.Log;

import com.newland.rkl.KeyInfo;
import com.newland.rkl.RKLErrorCode;
import com.newland.rkl.RKLListener;
import com.newland.rkl.RKLStatus;
import com.newland.rkl.TaskExecutor;
import com.newland.rkl.api.FutureXAPI;
import com.newland.rkl.communicator.futurex.FutureXCommunicatorListener;
import com.newland.rkl.communicator.futurex.IFutureXHostCommunicator;
import com.newland.rkl.config.RKLConfig;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.processor.ProcessorBase;
import com.newland.rkl.utils.ssl.SSLConfig;

import java.security.InvalidParameterException;
import java.util.List;

public class FutureXProcessor extends ProcessorBase {
    /**
     * Created by initCommunicator before the first exchange. It is reused by every later step and
     * released in end.
     */
    private IFutureXHostCommunicator communicator;

    /**
     * 单例
     */
    private static class SingletonHolder {
        /**
         * The holder class is only initialized on the first getInstance call, and class
         * initialization guarantees a single instance.
         */
        private static final FutureXProcessor instance = new FutureXProcessor();
    }

    private FutureXProcessor() {
    }

    public final static FutureXProcessor getInstance() {
        return FutureXProcessor.SingletonHolder.instance;
    }

    private void sendPedi() {
        Log.d("FutureXRKLProcessor", "******** Get PEDI...");
        String pedi;
        try {
            // The cast requires that setApi was given a FutureXAPI.
            pedi = ((FutureXAPI) api).getPEDI();
            Log.d("FutureXRKLProcessor", "******** Get PEDI: " + pedi);
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        Log.d("FutureXRKLProcessor", "******** Send PEDI to host...");
        communicator.pedi(pedi, new FutureXCommunicatorListener() {
            @Override
            public void onReceive(String str) {
                logReceived(str);
                // Only the first host reply moves the status to CONNECTED, and it stays there
                // until end.
                status = RKLStatus.CONNECTED;
                listener.onStatusChanged(RKLStatus.CONNECTED, RKLErrorCode.SUCCESS, null);
                // The chain continues from inside this callback, so each later step runs on
                // whatever thread delivers the host reply.
                applyPedi(str);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.d("FutureXRKLProcessor", String.format("******** Failed to send PEDI to host. %s", errMsg));
                // The host error code is wrapped in the JSON message, while the listener always
                // receives ERROR as its code.
                end(RKLErrorCode.ERROR, RKLException.toJson(errCode, errMsg));
            }
        });
    }

    /**
     * Logs the host response in chunks of at most 2000 characters.
     */
    private void logReceived(String str) {
        final int maxLen = 2000;
        int len = str.length();
        if (len > maxLen) {
            int start = 0;
            // A long reply is logged in slices. For example, 4500 characters give the ranges
            // 0–2000, 2000–4000 and 4000–4500, which is three log lines.
            while (start < len) {
                int size = len - start;
                int end = start + (size < maxLen ? size : maxLen);
                String subStr = str.substring(start, end);
                Log.d("FutureXRKLProcessor", "******** Receive from host: " + subStr);
                start = end;
            }
        } else {
            Log.d("FutureXRKLProcessor", "******** Receive from host: " + str);
        }
    }

    private void applyPedi(String pedi) {
        Log.d("FutureXRKLProcessor", "******** Set PEDI...");
        try {
            ((FutureXAPI) api).setPEDI(pedi);
            Log.d("FutureXRKLProcessor", "******** PEDI set to device");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        // The listener is told LOADING_IN_PROGRESS, but the status field stays CONNECTED.
        listener.onStatusChanged(RKLStatus.LOADING_IN_PROGRESS, RKLErrorCode.SUCCESS, null);
        sendPedk();
    }

    private void sendPedk() {
        Log.d("FutureXRKLProcessor", "******** Get PEDK...");
        String pedk;
        try {
            pedk = ((FutureXAPI) api).getPEDK();
            Log.d("FutureXRKLProcessor", "******** Get PEDK: " + pedk);
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        Log.d("FutureXRKLProcessor", "******** Send PEDK to host...");
        communicator.pedk(pedk, new FutureXCommunicatorListener() {
            @Override
            public void onReceive(String str) {
                logReceived(str);
                applyPedk(str);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.d("FutureXRKLProcessor", String.format("******** Failed to send PEDK to host. %s", errMsg));
                end(RKLErrorCode.ERROR, RKLException.toJson(errCode, errMsg));
            }
        });
    }

    private void applyPedk(String pedk) {
        Log.d("FutureXRKLProcessor", "******** Set PEDK...");
        try {
            ((FutureXAPI) api).setPEDK(pedk);
            Log.d("FutureXRKLProcessor", "******** PEDK set to device");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        // PEDK must be stored on the device before PEDV is read, because of the strict order of
        // the chain.
        sendPedv();
    }

    private void sendPedv() {
        Log.d("FutureXRKLProcessor", "******** Get PEDV...");
        String pedv;
        try {
            pedv = ((FutureXAPI) api).getPEDV();
            Log.d("FutureXRKLProcessor", "******** Get PEDV: " + pedv);
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        Log.d("FutureXRKLProcessor", "******** Send PEDV to host...");
        communicator.pedv(pedv, new FutureXCommunicatorListener() {
            @Override
            public void onReceive(String str) {
                logReceived(str);
                applyPedv(str);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.d("FutureXRKLProcessor", String.format("******** Failed to send PEDV to host. %s", errMsg));
                end(RKLErrorCode.ERROR, RKLException.toJson(errCode, errMsg));
            }
        });
    }

    private void applyPedv(String pedv) {
        Log.d("FutureXRKLProcessor", "******** Set PEDV...");
        try {
            ((FutureXAPI) api).setPEDV(pedv);
            Log.d("FutureXRKLProcessor", "******** PEDV set to device");
        } catch (RKLException e) {
            e.printStackTrace();
            end(RKLErrorCode.ERROR, e.toJson());
            return;
        }

        // This is the only place where a run ends in success.
        end(RKLErrorCode.SUCCESS, "RKL process is finished.");
    }

    private void initCommunicator() throws RKLException {
        Log.d("FutureXRKLProcessor", "******** Start to get ssl config...");
        SSLConfig sslConfig = ((FutureXAPI) api).getSSLConfig();
        // If the SSL config is null, the run stops before any communicator is fetched or
        // initialized.
        if (sslConfig != null) {
            Log.d("FutureXRKLProcessor", "******** Get communicator");
            communicator = ((FutureXAPI) api).getHostCommunicator();

            Log.d("FutureXRKLProcessor", String.format("******** Start to init communicator, url: %s, port: %d", config.getURL(), config.getPORT()));
            communicator.init(config.getURL(), config.getPORT(), sslConfig);
            Log.d("FutureXRKLProcessor", "******** Finished comm init.");
        } else {
            throw new RKLException(RKLException.SSL_CONFIG_NULL, "SSL config is null.");
        }
    }

    /**
     * Synchronized so that the idle check and the move to STARTED happen as one step for callers
     * that race. Only a null listener is thrown as an exception; every other problem is reported
     * through the listener.
     */
    public synchronized void start(RKLConfig rklConfig, RKLListener listener) throws InvalidParameterException {
        if (listener == null) {
            throw new InvalidParameterException("RKL listener is null.");
        }

        // The busy rejection goes only to the new listener, so the current listener and status of
        // the active run are left as they are.
        if (this.status != RKLStatus.ENDED) {
            listener.onStatusChanged(RKLStatus.ENDED, RKLErrorCode.BUSY,
                    RKLException.toJson(RKLException.BUSY, "RKL process is already started."));

            return;
        }
        // The listener is stored before the remaining checks so that end() can notify it about a
        // missing API or config.
        this.listener = listener;

        if (api == null) {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.RKL_API_NULL, "Please set RKL API first."));
            return;
        }

        if (rklConfig == null) {
            end(RKLErrorCode.ERROR, RKLException.toJson(RKLException.CONFIG_NULL, "Config is null."));
            return;
        }
        this.config = rklConfig;

        Log.d("FutureXRKLProcessor", "******** Start futurex rkl...");
        status = RKLStatus.STARTED;
        // start returns at once, and the run's outcome only arrives through listener callbacks.
        TaskExecutor.execute(() -> {
            listener.onStatusChanged(RKLStatus.STARTED, RKLErrorCode.SUCCESS, null);
            Log.d("FutureXRKLProcessor", "******** Init comm...");
            try {
                initCommunicator();
            } catch (RKLException e) {
                e.printStackTrace();
                end(RKLErrorCode.HANDSHAKE_ERROR, e.toJson());
                return;
            }

            // The byte cast keeps only the low 8 bits of KRD_AUTH_ID, so 257 becomes 1.
            try {
                ((FutureXAPI) api).setDeviceSignCertIndex((byte) rklConfig.getKRD_AUTH_ID());
            } catch (RKLException e) {
                e.printStackTrace();
                end(RKLErrorCode.ERROR, e.toJson());
                return;
            }


            // Starts the callback chain, and the task finishes as soon as the PEDI request has
            // been sent.
            sendPedi();
        });
    }


    /**
     * Delegates straight to the device API without checking the status, so it needs setApi to have
     * been called.
     */
    public int getInstalledKeyNum() throws RKLException {
        return ((FutureXAPI) api).getInstalledKeyNum();
    }

    public List<KeyInfo> getInstalledKeyInfo() throws RKLException {
        return ((FutureXAPI) api).getInstalledKeyInfo();
    }

    @Override
    public void end(int errCode, String errMsg) {
        super.end(errCode, errMsg);
        if (communicator != null) {
            communicator.release();
        }
    }
}
