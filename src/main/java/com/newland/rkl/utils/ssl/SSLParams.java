package com.newland.rkl.utils.ssl;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A socket factory with the trust manager it was built from, as OkHttp takes them.
 */
public class SSLParams {
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
}
