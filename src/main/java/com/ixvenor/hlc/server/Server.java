/*
 * Builds a new Retrofit client for InterfaceApi on every call. It decodes JSON with Gson and posts
 * callbacks to the main thread through a main-looper Handler.
 */
package com.ixvenor.hlc.server;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Server {

    /**
     * 后台地址，可用系统属性 hlc.server 改指别处
     */
    private static final String BASE_URL = "https://www.portal.example/";

    public static InterfaceApi getInterfaceApi() {
        final Handler main = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("hlc.server", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post)
                .build()
                .create(InterfaceApi.class);
    }
}
