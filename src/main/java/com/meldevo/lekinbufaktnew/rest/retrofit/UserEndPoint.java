/*
 * Declares the REST endpoints for users as a Retrofit interface: profile read and update, name
 * autocomplete, device registration, a monthly top list, referrals and points, and a check for a
 * taken name.
 */
package com.meldevo.lekinbufaktnew.rest.retrofit;

import com.meldevo.lekinbufaktnew.rest.models.TopUser;
import com.meldevo.lekinbufaktnew.rest.models.UserDevice;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.models.UserReferral;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserEndPoint {
    @GET("api/v1/users/{id}")
    Call<UserInfo> getUserInfo(@Path("id") Long id);

    @POST("api/v1/users/userInfo")
    Call<UserInfo> updateUserInfo(@Body UserInfo userInfo);

    @GET("api/v1/users/autocomplete")
    Call<List<UserInfo>> autoComplete(@Query("q") String text);

    @POST("api/v1/users/device")
    Call<UserDevice> updateUserDevice(@Body UserDevice deviceDto);

    /**
     * month and year select the period; page and size page through it like the image feeds.
     */
    @GET("api/v1/users/top")
    Call<List<TopUser>> getTopUserList(@Query("month") int month,
                                       @Query("year") int year,
                                       @Query("page") int page,
                                       @Query("size") int size);

    /**
     * Here the user id goes in the path as a String, unlike the Long ids elsewhere, and the result
     * is a bare JSON integer.
     */
    @GET("api/v1/users/referrals/{userId}")
    Call<Integer> getUserPoints(@Path("userId") String userId);

    /**
     * Same path as the overload below, which adds page and size; this one sends no paging
     * parameters at all.
     */
    @GET("api/v1/users/referrals")
    Call<List<UserReferral>> getUserReferrals();

    @GET("api/v1/users/referrals")
    Call<List<UserReferral>> getUserReferrals(@Query("page") int page, @Query("size") int size);

    /**
     * The name goes into the path, where Retrofit URL-encodes it, and a null name throws when the
     * call is built.
     */
    @GET("api/v1/users/checkName/{name}")
    Call<Boolean> checkUserByName(@Path("name") String name);

}
