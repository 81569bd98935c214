/*
 * Retrofit interface for the v1 host endpoints. Each method POSTs its argument as a Gson-encoded
 * JSON body and returns an unsent Call whose reply body is decoded into the declared response
 * type.
 */
package com.newland.rkl.communicator.nl.v1;

import com.newland.rkl.processor.nl.message.InitiationRequest;
import com.newland.rkl.processor.nl.message.KeyResponse;
import com.newland.rkl.processor.nl.message.VerificationRequest;
import com.newland.rkl.processor.nl.message.VerificationResponse;
import com.newland.rkl.processor.nl.message.v1.InitiationV1Response;
import com.newland.rkl.processor.nl.message.v1.KeyV1Request;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface NewlandRKLService {

    /**
     * These paths have no leading slash, so Retrofit appends them to the base URL's path instead
     * of replacing that path.
     */
    public static final String KAS_RKI_INITIATION = "kas/v1/rki/initation" ;
    public static final String KAS_RKI_REQUESTKEY = "kas/v1/rki/requestkey" ;
    public static final String KAS_RKI_VERIFICATION = "kas/v1/rki/verification" ;

    /**
     *注册RKI
     */
    @POST(KAS_RKI_INITIATION)
    Call<InitiationV1Response> initRKI(@Body InitiationRequest initiationRequest);

    /**
     *请求密钥
     */
    @POST(KAS_RKI_REQUESTKEY)
    Call<KeyResponse> requestKey(@Body KeyV1Request keyRequest);

    /**
     *下载密钥验证
     */
    @POST(KAS_RKI_VERIFICATION)
    Call<VerificationResponse> verifyResult(@Body VerificationRequest verificationRequest);
}
