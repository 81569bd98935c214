/*
 * Retrofit interface for the v2 host endpoints. It matches the v1 interface except for the v2
 * paths and the v2 types for initiation replies and key requests and replies, with bodies sent and
 * read as JSON through Gson.
 */
package com.newland.rkl.communicator.nl.v2;

import com.newland.rkl.processor.nl.message.InitiationRequest;
import com.newland.rkl.processor.nl.message.VerificationRequest;
import com.newland.rkl.processor.nl.message.VerificationResponse;
import com.newland.rkl.processor.nl.message.v2.InitiationV2Response;
import com.newland.rkl.processor.nl.message.v2.KeyV2Request;
import com.newland.rkl.processor.nl.message.v2.KeyV2Response;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NewlandRKLServiceV2 {

    /**
     * Relative paths without a leading slash, resolved beneath the base URL's own path.
     */
    public static final String KAS_RKI_INITIATION = "kas/v2/rki/initation" ;
    public static final String KAS_RKI_REQUESTKEY = "kas/v2/rki/requestkey" ;
    public static final String KAS_RKI_VERIFICATION = "kas/v2/rki/verification" ;

    /**
     *注册RKI
     */
    @POST(KAS_RKI_INITIATION)
    Call<InitiationV2Response> initRKI(@Body InitiationRequest initiationRequest);

    /**
     *请求密钥
     */
    @POST(KAS_RKI_REQUESTKEY)
    Call<KeyV2Response> requestKey(@Body KeyV2Request keyRequest);

    /**
     *下载密钥验证
     */
    @POST(KAS_RKI_VERIFICATION)
    Call<VerificationResponse> verifyResult(@Body VerificationRequest verificationRequest);
}
