/*
 * Declares the Retrofit endpoints of the older cloud API: a JSON login that returns a token, and a
 * device listing that sends that token in the X-Auth-Token header instead of a request body.
 */
package com.sollevia.chacondio.cloud;

import com.sollevia.chacondio.cloud.model.AuthRequestOld;
import com.sollevia.chacondio.cloud.model.AuthResponseOld;
import com.sollevia.chacondio.cloud.model.GetDeviceResponseOld;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface CloudServiceOld {

    @Headers("Content-Type: application/json")
    @POST("/auth")
    AuthResponseOld auth(@Body AuthRequestOld authRequest);

    @GET("/api/get/device")
    @Headers("Content-Type: application/json")
    GetDeviceResponseOld getDevice(@Header("X-Auth-Token") String token);
}
