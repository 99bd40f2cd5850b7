/*
 * Declares the login-related calls. Session, login generation, email link, password reset and
 * login code each post form fields to a path under the web app base URL. The XML converter parses
 * ApiSessionResponse and ApiLoginInformation, and calls typed Void report success only through the
 * HTTP status.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.CheckShardsData
import com.calvetec.fieldnotesv3.data.MissingShardsData
import com.calvetec.fieldnotesv3.data.api.ApiLoginInformation
import com.calvetec.fieldnotesv3.data.api.ApiSessionResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface LoginApi {

    @POST("/api/v5/android/session.xml")
    @FormUrlEncoded
    fun session(@FieldMap params: HashMap<String, String>): Call<ApiSessionResponse>

    @POST("/api/v5/android/logins/generate.xml")
    @FormUrlEncoded
    fun generateLoginInformation(@FieldMap params: HashMap<String, String>): Call<ApiLoginInformation>

    @POST("/api/v5/android/logins/email.xml")
    @FormUrlEncoded
    fun requestEmailLink(@FieldMap params: HashMap<String, String>): Call<Void>

    /**
     * The absolute https URL overrides the base URL. encoded = true inserts the server value
     * unescaped, and the x-can-session-id header ties the shard check to an upload session.
     */
    @POST("https://{server}/v1/exist")
    @Headers("Content-Type: application/json")
    fun exist(
        @Path(value = "server", encoded = true) server: String,
        @Body checkShardsData: CheckShardsData,
        @Header("x-can-session-id") sessionId: String
    ): Call<MissingShardsData>

    @POST("/api/v5/android/prelogin/send_password_reset")
    @FormUrlEncoded
    fun sendPasswordReset(
        @FieldMap params: HashMap<String, String>
    ): Call<Void>

    @POST("/api/v5/android/prelogin/send_login_code")
    @FormUrlEncoded
    fun sendLoginCode(
        @FieldMap params: HashMap<String, String>
    ): Call<Void>
}
