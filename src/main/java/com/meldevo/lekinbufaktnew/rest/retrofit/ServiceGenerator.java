/*
 * Makes Retrofit service instances that share one lazily created OkHttp builder with 120-second
 * connect, read and write timeouts, and one Retrofit builder per base URL. Each request carries a
 * Basic Authorization header built from the given username and password. The one-argument overload
 * uses AppController's auth token as both.
 */
package com.meldevo.lekinbufaktnew.rest.retrofit;

import android.util.Base64;

import com.meldevo.lekinbufaktnew.controller.AppController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

@SuppressWarnings("unused")
public class ServiceGenerator {
    /**
     * Filled on first use of each base URL and never cleared; this HashMap is only reached from
     * the synchronized overload.
     */
    private static Map<String, Retrofit.Builder> builders = new HashMap<>();
    private static String defaultToken = "";
    private static OkHttpClient.Builder httpClient;

    /**
     * Not synchronized itself, but it only reads the token and hands off to the synchronized
     * overload.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        String token = AppController.getAuthToken();
        return createService(serviceClass, baseUrl, token, token);
    }

    public static synchronized <S> S createService(Class<S> serviceClass, String baseUrl, String username, String password) {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS);
        }
        // The shared builder keeps one connection pool; each service gets the credentials it was
        // made with, not those of the first service.
        httpClient.interceptors().clear();
        // If either value is null no interceptor is added, and because the list was just cleared,
        // requests from this service go without an Authorization header.
        if (username != null && password != null) {
            // For username "a" and password "b" the text "a:b" encodes to "YTpi", giving "Basic
            // YTpi"; NO_WRAP keeps a newline out of the header value.
            String credentials = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // header replaces any Authorization header the request already had rather than
                    // adding a second one.
                    Request.Builder builder = request.newBuilder().header("Authorization", credentials).method(request.method(), request.body());
                    return chain.proceed(builder.build());
                }
            });
        }

        // OkHttpClient copies the interceptor list when built, so the next call's clear does not
        // strip this service's header.
        OkHttpClient client = httpClient.build();
        // The cached Retrofit builder is given the new client each time, so every create gets a
        // fresh Retrofit with this call's client.
        return getBuilder(baseUrl).client(client).build().create(serviceClass);
    }

    private static Retrofit.Builder getBuilder(String baseUrl) {
        Retrofit.Builder builder = builders.get(baseUrl);
        if (builder == null) {
            builder = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(JacksonConverterFactory.create());
            builders.put(baseUrl, builder);
        }
        return builder;
    }
}
