/*
 * Declares the chunked upload protocol. discoverUploadEndPoints fetches EndPoints from a
 * caller-given URL, and the session calls check or open a session on an upload server. exist asks
 * which shards are missing, chunk sends one shard, and assemble joins them. progress and ready
 * report on an entry to the web app server. exist, chunk and assemble all require the
 * x-can-session-id header, so a session id must be known before they are called.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.CheckShardsData
import com.calvetec.fieldnotesv3.data.EndPointStatus
import com.calvetec.fieldnotesv3.data.EndPoints
import com.calvetec.fieldnotesv3.data.MissingShardsData
import com.calvetec.fieldnotesv3.data.SessionData
import com.calvetec.fieldnotesv3.data.UploadSessionInformation
import com.calvetec.fieldnotesv3.services.CompleteUploadData
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface UploaderApi {
    @GET
    fun discoverUploadEndPoints(
        @Url url: String,
        @Query("api_key") apiKey: String,
        @Query("mobile_app_lang") appLang: String,
        @Query("mobile_app_version") mobileAppVersion: String,
        @Query("device_info") deviceInfoJson: String
    ): Call<EndPoints>

    /**
     * Both session overloads use an absolute URL with the server value inserted unescaped; GET
     * reads an EndPointStatus, and POST sends upload details to get SessionData.
     */
    @GET("https://{server}/v1/session")
    fun session(@Path(value = "server", encoded = true) server: String): Call<EndPointStatus>

    @POST("https://{server}/v1/session")
    @Headers("Content-Type: application/json")
    fun session(
        @Path(value = "server", encoded = true) server: String,
        @Body uploadSessionInfo: UploadSessionInformation
    ): Call<SessionData>

    @POST("https://{server}/v1/exist")
    @Headers("Content-Type: application/json")
    fun exist(
        @Path(value = "server", encoded = true) server: String,
        @Body checkShardsData: CheckShardsData,
        @Header("x-can-session-id") sessionId: String
    ): Call<MissingShardsData>

    /**
     * Each shard is addressed by its sha, which, unlike server, is percent-encoded, and is sent as
     * raw bytes.
     */
    @PUT("https://{server}/v1/chunk/{sha}")
    @Headers("Content-Type: application/octet-stream")
    fun chunk(
        @Path(value = "server", encoded = true) server: String,
        @Header("x-can-session-id") sessionId: String,
        @Path("sha") sha: String,
        @Body chunkData: RequestBody
    ): Call<Void>

    @POST("https://{server}/v1/assemble")
    @Headers("Content-Type: application/json")
    fun assemble(
        @Path(value = "server", encoded = true) server: String,
        @Body completeUploadData: Array<CompleteUploadData>,
        @Header("x-can-session-id") sessionId: String
    ): Call<Void>

    /**
     * Relative paths like this one go to the web app base URL, not to the upload server.
     */
    @POST("/api/v5/android/entries/{entryId}/progress.xml")
    @FormUrlEncoded
    fun progress(
        @Path("entryId") entryId: Int, @FieldMap params: HashMap<String, String>
    ): Call<Void>

    @POST("/api/v5/android/entries/{entryId}/ready.xml")
    @FormUrlEncoded
    fun ready(
        @Path("entryId") entryId: Int, @FieldMap params: HashMap<String, String>
    ): Call<Void>
}
