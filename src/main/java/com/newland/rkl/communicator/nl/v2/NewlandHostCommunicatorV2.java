/*
 * Sends the v2 RKL initiation, key and verification requests through NewlandRKLServiceV2 and
 * reports each outcome with one listener call. The flow mirrors the v1 communicator: init builds
 * the service proxy from the shared RetrofitUtils client. Each request method then checks
 * listener, request and service in that order, enqueues the call, and maps a decoded body to
 * onReceive and anything else to onError. The single instance keeps the service, so init must run
 * before any request, and calling init again swaps it for every caller.
 */
package com.newland.rkl.communicator.nl.v2;

import android.text.TextUtils;
import android.util.Log;

import com.newland.rkl.communicator.nl.INewlandHostCommunicator;
import com.newland.rkl.communicator.nl.NewlandCommunicatorListener;
import com.newland.rkl.communicator.nl.RetrofitUtils;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.processor.nl.message.InitiationRequest;
import com.newland.rkl.processor.nl.message.KeyRequest;
import com.newland.rkl.processor.nl.message.VerificationRequest;
import com.newland.rkl.processor.nl.message.VerificationResponse;
import com.newland.rkl.processor.nl.message.v2.InitiationV2Response;
import com.newland.rkl.processor.nl.message.v2.KeyV2Request;
import com.newland.rkl.processor.nl.message.v2.KeyV2Response;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewlandHostCommunicatorV2 implements INewlandHostCommunicator {

    private static final String TAG = "NLHostCommunicatorV2" ;
    private NewlandRKLServiceV2 service;

    /**
     * The instance is created lazily on the first getInstance call, and class initialisation makes
     * that creation happen once across threads.
     */
    private static class CommunicatorHolder {
        private static NewlandHostCommunicatorV2 instance = new NewlandHostCommunicatorV2() ;
    }

    private NewlandHostCommunicatorV2() {
    }

    public static NewlandHostCommunicatorV2 getInstance() {
        return CommunicatorHolder.instance;
    }

    /**
     * A null or empty argument fails with HANDSHAKE_ERROR before a client is built. Equal
     * arguments reuse the cached Retrofit client, and only the v2 proxy is recreated.
     */
    public void init(String baseUrl, String cert) throws RKLException {

        if(TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(cert)) {
            throw new RKLException(RKLException.HANDSHAKE_ERROR, "Base URL and cert shall not be null.");
        }

        this.service = RetrofitUtils.getInstance(baseUrl, cert).getRetrofit().create(NewlandRKLServiceV2.class);

    }

    /**
     * Input problems are reported synchronously through onError before this returns; network
     * outcomes arrive later through Retrofit's callback.
     */
    public void initRKL(InitiationRequest request, final NewlandCommunicatorListener communicatorListener) {

        // The only case that throws, since there is no listener to report to.
        if(null == communicatorListener) {
            throw new IllegalArgumentException("Communicator listener shall not be null.");
        }

        if(null == request) {
            communicatorListener.onError(RKLException.COMM_SEND_ERROR, "Initiation request is null.");
            return ;
        }

        // Guards calls made before a successful init.
        if(null == this.service) {
            communicatorListener.onError(RKLException.COMM_SEND_ERROR, "Service is null.");
            return ;
        }
        Log.d(TAG, String.format("RKL initiation request: %s", request.toString())) ;
        Call<InitiationV2Response> initCall = this.service.initRKI(request) ;
        initCall.enqueue(new Callback<InitiationV2Response>() {
            @Override
            public void onResponse(Call<InitiationV2Response> call, Response<InitiationV2Response> response) {
                // A null body means a non-2xx status or an empty reply. For example, a 404 with
                // reason "Not Found" produces "Failed to do RKL initiation. Not Found[Http code:
                // 404]".
                InitiationV2Response initiationResponse = response.body();
                if(null == initiationResponse) {
                    communicatorListener.onError(RKLException.COMM_FAILED, String.format("Failed to do RKL initiation. %s[Http code: %d]", response.message(), response.code()));
                }
                else {
                    Log.d(TAG, String.format("RKL initiation response: %s", initiationResponse.toString()));
                    communicatorListener.onReceive(initiationResponse);
                }
            }

            @Override
            public void onFailure(Call<InitiationV2Response> call, Throwable t) {
                t.printStackTrace();
                // Connection-level failures (unknown host, timeout, refused connection, TLS
                // handshake) are reported as HANDSHAKE_ERROR, so callers can tell an unreachable
                // host from a failed exchange. Any other failure, including a reply Gson cannot
                // decode, is COMM_FAILED.
                if(t instanceof UnknownHostException || t instanceof SocketTimeoutException
                        || t instanceof ConnectException || t instanceof SSLHandshakeException) {
                    communicatorListener.onError(RKLException.HANDSHAKE_ERROR, String.format("Failed to do RKL initiation. %s", t.getMessage()));
                }
                else {
                    communicatorListener.onError(RKLException.COMM_FAILED, String.format("Failed to do RKL initiation. %s", t.getMessage()));
                }
            }
        });

    }

    /**
     * Same checks as initRKL; transport failures all become COMM_FAILED.
     */
    public void requestKey(KeyRequest request, final NewlandCommunicatorListener communicatorListener) {

        if(null == communicatorListener) {
            throw new IllegalArgumentException("Communicator listener shall not be null.");
        }

        if(null == request) {
            communicatorListener.onError(RKLException.COMM_SEND_ERROR, "Key request is null.");
            return ;
        }

        if(null == this.service) {
            communicatorListener.onError(RKLException.COMM_SEND_ERROR, "Service is null.");
            return ;
        }
        Log.d(TAG, String.format("RKL key request: %s", request.toString())) ;
        // Only a KeyV2Request is accepted. Another KeyRequest subtype throws ClassCastException on
        // the caller's thread, and the listener is never called.
        Call<KeyV2Response> requestKeyCall = this.service.requestKey((KeyV2Request) request) ;
        requestKeyCall.enqueue(new Callback<KeyV2Response>() {
            @Override
            public void onResponse(Call<KeyV2Response> call, Response<KeyV2Response> response) {
                // Non-2xx or empty replies give a null body and are reported with the HTTP reason
                // and code instead of reaching onReceive.
                KeyV2Response keyResponse = response.body() ;
                if(null == keyResponse) {
                    communicatorListener.onError(RKLException.COMM_FAILED, String.format("Failed to request key. %s[Http code: %d]", response.message(), response.code()));
                }
                else {
                    Log.d(TAG, String.format("RKL key response: %s", keyResponse.toString()));
                    communicatorListener.onReceive(keyResponse);
                }
            }

            @Override
            public void onFailure(Call<KeyV2Response> call, Throwable t) {
                t.printStackTrace();
                communicatorListener.onError(RKLException.COMM_FAILED, String.format("Failed to request key. %s", t.getMessage()));
            }
        });

    }

    /**
     * The VerificationRequest is sent as given. A null body or any transport failure is reported
     * as COMM_FAILED.
     */
    public void verifyResult(VerificationRequest request, final NewlandCommunicatorListener communicatorListener) {

        if(null == communicatorListener) {
            throw new IllegalArgumentException("Communicator listener shall not be null.");
        }

        if(null == request) {
            communicatorListener.onError(RKLException.COMM_SEND_ERROR, "Verification request is null.");
            return ;
        }

        if(null == this.service) {
            communicatorListener.onError(RKLException.COMM_SEND_ERROR, "Service is null.");
            return ;
        }
        Log.d(TAG, String.format("RKL verification request: %s", request.toString())) ;
        Call<VerificationResponse> verifyResultCall = this.service.verifyResult(request) ;
        verifyResultCall.enqueue(new Callback<VerificationResponse>() {
            @Override
            public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                VerificationResponse verificationResponse = response.body() ;
                if(null == verificationResponse) {
                    communicatorListener.onError(RKLException.COMM_FAILED, String.format("Failed to verify result. %s[Http code: %d]", response.message(), response.code()));
                }
                else {
                    Log.d(TAG, String.format("RKL verification response: %s", verificationResponse.toString()));
                    communicatorListener.onReceive(verificationResponse);
                }
            }

            @Override
            public void onFailure(Call<VerificationResponse> call, Throwable t) {
                t.printStackTrace();
                communicatorListener.onError(RKLException.COMM_FAILED, String.format("Failed to verify result. %s", t.getMessage()));
            }
        });
    }
}
