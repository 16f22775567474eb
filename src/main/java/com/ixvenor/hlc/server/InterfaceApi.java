/*
 * Retrofit endpoints resolved against the base URL that Server sets. One is a GET for the version
 * configuration. The other is a one-part multipart POST that uploads a file and answers with its
 * address.
 */
package com.ixvenor.hlc.server;

import com.ixvenor.hlc.server.version.ConfInfosRes;
import com.ixvenor.hlc.server.version.UploadBack;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface InterfaceApi {

    @GET("Api/GetConfInfos")
    Call<ConfInfosRes> getConfInfos();

    @Multipart
    @POST("Api/Upload")
    Call<UploadBack> upload(@Part MultipartBody.Part file);
}
