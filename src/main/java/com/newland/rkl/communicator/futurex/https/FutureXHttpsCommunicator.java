/*
 * Sends the three RKL requests to the host over HTTPS through a Retrofit service, with one shared
 * instance for the whole process. init builds the base URL and the service, and setServiceId
 * supplies the path segment that each call fills in. Until init has run, each request method
 * reports "Service is null" instead of sending. pedi, pedk and pedv follow the same path: check
 * the listener and input, wrap the request text as a JSON string body, enqueue it, and pass either
 * the response text or an error code to the listener from Retrofit's callback.
 */
package com.newland.rkl.communicator.futurex.https;

import android.util.Log;

import com.google.gson.Gson;
import com.newland.rkl.communicator.futurex.FutureXCommunicatorListener;
import com.newland.rkl.communicator.futurex.IFutureXHostCommunicator;
import com.newland.rkl.exception.RKLException;
import com.newland.rkl.utils.ssl.SSLConfig;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FutureXHttpsCommunicator implements IFutureXHostCommunicator {

    private static final String TAG = "FXHttpsCommunicator";

    /**
     * Declared type of every request body, whose content is the JSON string encoding of the
     * request.
     */
    private static final String CONTENT_TYPE = "text/plain";

    /**
     * Fills the {service_id} path segment and is read afresh on each request, so setServiceId
     * affects only calls made after it.
     */
    private String serviceId;

    /**
     * Created by init; while it is null, each request method reports COMM_SEND_ERROR without
     * sending.
     */
    private FutureXRKLService service;

    private Gson gson;

    private FutureXHttpsCommunicator() {
        this.gson = new Gson();
    }

    /**
     * Holder-class idiom: the instance is created when the holder is first loaded, on the first
     * call here, and class initialisation makes that happen once.
     */
    public static FutureXHttpsCommunicator getInstance() {
        return FutureXHostCommunicatorHolder.instance;
    }

    private static class FutureXHostCommunicatorHolder {
        private static FutureXHttpsCommunicator instance = new FutureXHttpsCommunicator();
    }

    /**
     * The host's service id, the {service_id} of every request path. Set it before a run.
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public void init(String url, int port, SSLConfig config) throws RKLException {
        String baseUrl = String.format("https://%s:%d/", url, port);
        Log.d(TAG, String.format("RKL base url: %s", baseUrl));

        // Calling init again replaces the service, so later requests go to the new base URL while
        // calls already enqueued keep the old one.
        this.service = FutureXRetrofitUtils.getInstance(baseUrl, config)
                .getRetrofit()
                .create(FutureXRKLService.class);
    }

    @Override
    public void pedi(String request, final FutureXCommunicatorListener listener) {
        // A missing listener throws at once, since there would be nobody to report to; every other
        // failure goes to the listener instead.
        if (listener == null) {
            throw new IllegalArgumentException("Communicator listener shall not be null.");
        }

        //Verify request parameters valid.
        if (request == null) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Initiation request is null.");
            return;
        }
        if (service == null) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Service is null.");
            return;
        }

        Log.d(TAG, String.format("RKL initiation request: %s", request));
        // Gson turns the request string into a quoted JSON string literal with escapes, so {"a":1}
        // is sent as "{\"a\":1}"; OkHttp encodes it as UTF-8 because the media type names no
        // charset.
        RequestBody requestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE), gson.toJson(request));
        Call<ResponseBody> initCall = service.pedi(this.serviceId, requestBody);
        // enqueue returns at once; the listener is called later from Retrofit's callback with
        // onReceive or onError.
        initCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A status other than 2xx has no body.
                    if (response.body() == null) {
                        listener.onError(RKLException.COMM_FAILED, String.format("Failed to do RKL initiation. %s[Http code: %d]",
                                response.message(), response.code()));
                        return;
                    }
                    // string() reads the whole body into memory and closes it; a read failure
                    // lands in the IOException branch as COMM_RECEIVE_ERROR.
                    String initiationResponse = response.body().string();
                    Log.d(TAG, String.format("RKL initiation response: %s", initiationResponse));
                    // The raw response text goes to the listener unparsed.
                    listener.onReceive(initiationResponse);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError(RKLException.COMM_RECEIVE_ERROR,
                            String.format("Failed to get initiation response string. %s", e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // onFailure covers transport-level failures such as connection, TLS or timeout
                // errors, where there is no HTTP response; HTTP error statuses arrive in
                // onResponse instead.
                t.printStackTrace();
                listener.onError(RKLException.COMM_FAILED,
                        String.format("Failed to do RKL initiation. %s", t.getMessage()));
            }
        });
    }

    @Override
    public void pedk(String request, final FutureXCommunicatorListener listener) {
        // pedk and pedv repeat pedi's steps with their own messages and endpoint, so a change to
        // the checks or the callback handling has to be made in all three.
        if (listener == null) {
            throw new IllegalArgumentException("Communicator listener shall not be null.");
        }

        //Verify request parameters valid.
        if (request == null) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Key request is null.");
            return;
        }
        if (service == null) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Service is null.");
            return;
        }

        Log.d(TAG, String.format("RKL key request: %s", request));
        RequestBody requestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE), gson.toJson(request));
        Call<ResponseBody> requestKeyCall = service.pedk(this.serviceId, requestBody);
        requestKeyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        listener.onError(RKLException.COMM_FAILED, String.format("Failed to request key. %s[Http code: %d]",
                                response.message(), response.code()));
                        return;
                    }
                    String keyResponse = response.body().string();
                    Log.d(TAG, String.format("RKL key response: %s", keyResponse));
                    listener.onReceive(keyResponse);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError(RKLException.COMM_RECEIVE_ERROR,
                            String.format("Failed to extract key response string. %s", e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                listener.onError(RKLException.COMM_FAILED,
                        String.format("Failed to request key. %s", t.getMessage()));
            }
        });
    }

    @Override
    public void pedv(String request, final FutureXCommunicatorListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Communicator listener shall not be null.");
        }

        //Verify request parameters valid.
        if (request == null) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Verification request is null.");
            return;
        }
        if (service == null) {
            listener.onError(RKLException.COMM_SEND_ERROR, "Service is null.");
            return;
        }

        Log.d(TAG, String.format("RKL verification request: %s", request));
        RequestBody requestBody = RequestBody.create(MediaType.parse(CONTENT_TYPE), gson.toJson(request));
        Call<ResponseBody> verifyResultCall = service.pedv(this.serviceId, requestBody);
        verifyResultCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.body() == null) {
                        listener.onError(RKLException.COMM_FAILED, String.format("Failed to verify result. %s[Http code: %d]",
                                response.message(), response.code()));
                        return;
                    }
                    String verificationResponse = response.body().string();
                    Log.d(TAG, String.format("RKL verification response: %s", verificationResponse));
                    listener.onReceive(verificationResponse);
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError(RKLException.COMM_RECEIVE_ERROR,
                            String.format("Failed to extract verification response string. %s", e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                listener.onError(RKLException.COMM_FAILED,
                        String.format("Failed to verify result. %s", t.getMessage()));
            }
        });
    }

    @Override
    public void release() {

    }
}
