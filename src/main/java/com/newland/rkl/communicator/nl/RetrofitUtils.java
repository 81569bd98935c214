/*
 * Builds and caches one Retrofit client set up with a base URL, Gson JSON conversion and an OkHttp
 * client whose TLS setup comes from a certificate string. getInstance returns the cached object
 * while the URL and certificate equal the last pair it was built with, and rebuilds it otherwise.
 * Every communicator that calls it with the same pair therefore shares one client.
 */
package com.newland.rkl.communicator.nl;

import android.util.Log;

import com.newland.rkl.utils.ssl.SSLParams;
import com.newland.rkl.utils.ssl.SSLUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitUtils {

    private final Retrofit retrofit;
    private String baseUrl = "";
    private String sslCert = "";
    private static final String TAG = "RetrofitUtils" ;
    /**
     * Only one client is kept; a call with a different pair replaces it for all later callers.
     */
    private volatile static RetrofitUtils instance;

    public static RetrofitUtils getInstance(String baseUrl, String sslCert) {

        // A new instance is built whenever the base URL or certificate changes
        if(instance == null) {
            synchronized (RetrofitUtils.class) {
                if(instance == null) {
                    instance = new RetrofitUtils(baseUrl, sslCert);
                }
                else {
                    // Reached when another thread built the instance while this one waited for the
                    // lock. For example, URL A and then URL B rebuilds the client, while A then A
                    // returns the same object.
                    if(!instance.baseUrl.equals(baseUrl) || !instance.sslCert.equals(sslCert)) {
                        instance = new RetrofitUtils(baseUrl, sslCert);
                    }
                }
            }
        }
        else {
            if(!instance.baseUrl.equals(baseUrl) || !instance.sslCert.equals(sslCert)) {
                instance = new RetrofitUtils(baseUrl, sslCert);
            }
        }
        return instance;
    }

    private RetrofitUtils(String baseUrl, String sslCert) {

        this.baseUrl = baseUrl;
        this.sslCert = sslCert;

        retrofit = build(baseUrl, SSLUtils.getOneWaySslSocketFactory(sslCert));
    }

    /**
     * A Retrofit with Gson bodies over an OkHttp client that uses the given TLS parameters.
     */
    public static Retrofit build(String baseUrl, SSLParams sslParams) {
        String[] defaultSupported = sslParams.sslSocketFactory.getDefaultCipherSuites();
        String[] supported = sslParams.sslSocketFactory.getSupportedCipherSuites();

        Log.d(TAG, String.format("Default supported cipher suites: %s", Arrays.deepToString(defaultSupported))) ;
        Log.d(TAG, String.format("Supported cipher suites: %s", Arrays.deepToString(supported))) ;

        // Connect and read both time out after 20 seconds. The socket factory and trust manager
        // are taken together from the SSLParams built from the certificate.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .sslSocketFactory(sslParams.sslSocketFactory, sslParams.trustManager)
                .build();
        // Endpoint paths in the service interfaces are relative, so they resolve under this base
        // URL; Retrofit rejects a base URL whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build() ;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
