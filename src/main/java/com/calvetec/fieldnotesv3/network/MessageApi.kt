/*
 * Fetches messages from the web app server and marks one as read. The fetch passes the common
 * values as query strings, and the mark posts them as a form field map.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.api.ApiMessages
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MessageApi {
    /**
     * timestamp is sent as a plain string, and this interface leaves its format to the caller.
     */
    @GET("/api/v5/android/messages.xml")
    fun messages(
        @Query("timestamp") timestamp: String,
        @Query("api_key") apiKey: String,
        @Query("mobile_app_lang") appLang: String,
        @Query("mobile_app_version") mobileAppVersion: String,
        @Query("device_info") deviceInfoJson: String
    ): Call<ApiMessages>

    @POST("/api/v5/android/messages/{messageId}/read.xml")
    @FormUrlEncoded
    fun markAsRead(
        @Path("messageId") messageId: Int, @FieldMap params: HashMap<String, String>
    ): Call<Void>
}
