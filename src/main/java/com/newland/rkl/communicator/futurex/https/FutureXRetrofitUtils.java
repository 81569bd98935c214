package com.newland.rkl.communicator.futurex.https;

import com.newland.rkl.communicator.nl.RetrofitUtils;
import com.newland.rkl.utils.ssl.SSLConfig;
import com.newland.rkl.utils.ssl.SSLUtils;

import retrofit2.Retrofit;

/**
 * The Retrofit for the FutureX HTTPS host, over two-way TLS.
 */
public class FutureXRetrofitUtils {

    private final Retrofit retrofit;
    private final String baseUrl;
    private final SSLConfig sslConfig;
    private volatile static FutureXRetrofitUtils instance;

    /**
     * A new instance is built whenever the base URL or the SSL config changes.
     */
    public static synchronized FutureXRetrofitUtils getInstance(String baseUrl, SSLConfig sslConfig) {
        if (instance == null || !instance.baseUrl.equals(baseUrl) || instance.sslConfig != sslConfig) {
            instance = new FutureXRetrofitUtils(baseUrl, sslConfig);
        }
        return instance;
    }

    private FutureXRetrofitUtils(String baseUrl, SSLConfig sslConfig) {
        this.baseUrl = baseUrl;
        this.sslConfig = sslConfig;
        retrofit = RetrofitUtils.build(baseUrl, SSLUtils.getTwoWaySslSocketFactory(sslConfig));
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
