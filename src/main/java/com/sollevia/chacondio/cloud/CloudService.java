/*
 * Declares the Retrofit endpoints of the current cloud API: a JSON password login, a form-encoded
 * token refresh and a JSON device listing, the first two both answering with AuthResponse.
 */
package com.sollevia.chacondio.cloud;

import com.sollevia.chacondio.cloud.model.AuthRequest;
import com.sollevia.chacondio.cloud.model.AuthResponse;
import com.sollevia.chacondio.cloud.model.GetDeviceRequest;
import com.sollevia.chacondio.cloud.model.GetDeviceResponse;

import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface CloudService {

  @Headers("Content-Type: application/json")
  @POST("/v1.0/auth")
  AuthResponse auth(@Body AuthRequest authRequest);

  /**
   * Each argument is sent as a form field, not a body; DataProvider.getToken passes
   * "refresh_token" as grant_type.
   */
  @FormUrlEncoded
  @POST("/oauth/token")
  AuthResponse getToken(@Field("grant_type") String grant_type, @Field("client_id") String client_id, @Field("client_secret") String client_secret, @Field("refresh_token") String refresh_token);

  @Headers("Content-Type: application/json")
  @POST("/v1.0/getdevices")
  GetDeviceResponse getDevice(@Body GetDeviceRequest getDeviceRequest);

}
