/*
 * Declares the Retrofit endpoints, both POSTs relative to the Retrofit base URL: one sends push
 * tokens, a device UDID and an access token as form fields, the other sends a UserData as the
 * request body.
 */
package com.cyvoria.kfc.service;

import com.cyvoria.kfc.models.UserData;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface KFCService {

    @FormUrlEncoded
    @POST("api/AppDeviceToken")
    Call<Void> updateDeviceToken(@Field("apn_token") String apnToken,
                                 @Field("gcm_token") String gcmToken,
                                 @Field("UDID") String udid,
                                 @Field("access_token") String accessToken);

    @POST("api/saveappuser")
    Call<ResponseBody> saveAppUser(@Body UserData userData);
}
