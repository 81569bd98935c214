/*
 * Retrofit endpoint definitions: three POST calls to the PEDI, PEDK and PEDV paths under /rkl/v2/.
 * Each takes the service id as the last path segment and a prepared body, and returns the raw
 * response body.
 */
package com.newland.rkl.communicator.futurex.https;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FutureXRKLService {

    @POST("/rkl/v2/PEDI/{service_id}")
    Call<ResponseBody> pedi(@Path("service_id") String serviceId,
                            @Body RequestBody requestBody);

    @POST("/rkl/v2/PEDK/{service_id}")
    Call<ResponseBody> pedk(@Path("service_id") String serviceId,
                            @Body RequestBody requestBody);

    @POST("/rkl/v2/PEDV/{service_id}")
    Call<ResponseBody> pedv(@Path("service_id") String serviceId,
                            @Body RequestBody requestBody);
}
