/*
 * Declares the REST endpoints for images as a Retrofit interface, where each method returns a Call
 * that the caller runs with execute or enqueue. It covers paged image feeds, one image and its
 * data, comments, likes, the profiles tied to an image, settings and moderation. Paths are
 * relative, so they resolve against the base URL the service was built with, which Retrofit
 * requires to end in a slash. Every paged list sends the same time, page and size query
 * parameters, so one paging loop can drive any of these feeds.
 */
package com.meldevo.lekinbufaktnew.rest.retrofit;

import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.ImageLikeCount;
import com.meldevo.lekinbufaktnew.rest.models.Settings;
import com.meldevo.lekinbufaktnew.rest.models.UserProfile;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Implemented at runtime by Retrofit's create, as ServiceGenerator does with its converter: bodies
 * and results go through Jackson, so the model classes must map to the server's JSON.
 */
public interface ImageInfoEndPoint {
    @GET("settings.json")
    Call<Settings> getSettings();

    /**
     * The trailing slash in this path becomes part of the request URL, so the paths here must
     * match the server exactly, slash included.
     */
    @GET("api/v1/images/userWorks/")
    Call<List<Image>> getUsersImages(@Query("userId") long userId,
                                     @Query("time") long time,
                                     @Query("page") int page,
                                     @Query("size") int size);

    @GET("api/v1/images/collective")
    Call<List<Image>> getCollectiveImages(@Query("time") long time,
                                          @Query("page") int page,
                                          @Query("size") int size);

    @GET("api/v1/images/collectiveM")
    Call<List<Image>> getCollectiveModeratedImages(@Query("time") long time,
                                                   @Query("page") int page,
                                                   @Query("size") int size);

    /**
     * The string in json goes out as the query parameter v, and Retrofit URL-encodes it, so
     * callers pass it raw and not pre-encoded.
     */
    @GET("api/v1/images/featured")
    Call<List<Image>> getFeaturedImages(@Query("time") long time,
                                        @Query("v") String json,
                                        @Query("page") int page,
                                        @Query("size") int size);

    @GET("api/v1/images/featuredM")
    Call<List<Image>> getFeaturedModeratedImages(@Query("time") long time,
                                                 @Query("v") String json,
                                                 @Query("page") int page,
                                                 @Query("size") int size);

    @GET("api/v1/images/top/")
    Call<List<Image>> getTopImages(@Query("time") long time,
                                   @Query("page") int page,
                                   @Query("size") int size);

    @GET("api/v1/images/favorite/")
    Call<List<Image>> getFavoriteImages(@Query("userId") long userId,
                                        @Query("time") long time,
                                        @Query("page") int page,
                                        @Query("size") int size);

    @GET("api/v1/images/search/")
    Call<List<Image>> getFilteredImages(@Query("text") String tags,
                                        @Query("time") long time,
                                        @Query("page") int page,
                                        @Query("size") int size);

    /**
     * A null userId makes Retrofit throw when the call is built, because path values must not be
     * null.
     */
    @GET("api/v1/images/authorLike/{userId}")
    Call<ImageLikeCount> getAuthorLikeCount(@Path("userId") Long userId);

    /**
     * Both query values are boxed Longs: Retrofit leaves a null query value out of the URL, so
     * callers can send either one, both or neither.
     */
    @GET("api/v1/images/comment/{imageId}")
    Call<List<ImageComment>> getImageComments(@Path("imageId") Long imageId, @Query("commentId") Long commentId,
                                              @Query("userId") Long userId);

    @GET("api/v1/images/commentedProfiles/{imageId}")
    Call<List<UserProfile>> getImageCommentedProfiles(@Path("imageId") Long imageId);

    @GET("api/v1/images/likedProfiles/{imageId}")
    Call<List<UserProfile>> getImageLikedProfiles(@Path("imageId") Long imageId);

    @POST("api/v1/images/comment")
    Call<ImageComment> saveImageComment(@Body ImageComment comment);

    /**
     * The id in the path is the image's, not the comment's; the comment to change travels in the
     * body.
     */
    @PUT("api/v1/images/comment/{imageId}")
    Call<ImageComment> editImageComment(@Path("imageId") Long imageId, @Body ImageComment comment);

    @POST("api/v1/images/comment/like/{commentId}")
    Call<ImageComment> likeComment(@Path("commentId") Long commentId, @Query("userId") Long userId);

    @POST("api/v1/images/comment/unlike/{commentId}")
    Call<ImageComment> unlikeComment(@Path("commentId") Long commentId, @Query("userId") Long userId);

    /**
     * Shares its path with updateImageLike below; only the HTTP method decides whether the count
     * is read or the like is changed.
     */
    @GET("api/v1/images/like/{id}")
    Call<ImageLikeCount> getImageLikeCount(@Path("id") Long id, @Query("userId") Long userId);

    @POST("api/v1/images/like/{id}")
    Call<ImageLikeCount> updateImageLike(@Path("id") Long id, @Query("userId") Long userId);

    @POST("api/v1/images")
    Call<Image> sendImage(@Body Image image);

    @GET("api/v1/images/{id}")
    Call<Image> getImage(@Path("id") Long id);

    @PUT("api/v1/images/{id}")
    Call<Image> updateImage(@Path("id") Long id, @Body Image image);

    /**
     * Same body as updateImageData but goes to data2 and adds authorId; a null authorId or userId
     * is simply left out of the query.
     */
    @POST("api/v1/images/data2")
    Call<Image> updateImageData2(@Query("userId") Long userId, @Query("authorId") Long authorId, @Body ImageAndData imageAndData);

    @POST("api/v1/images/data")
    Call<Image> updateImageData(@Query("userId") Long userId, @Body ImageAndData imageAndData);

    /**
     * The Boolean result is read by Jackson from the JSON body, so a body of true or false is
     * expected.
     */
    @POST("api/v1/images/moderate")
    Call<Boolean> moderate(@Query("userId") Long userId);
}
