/*
 * Declares the Retrofit calls for a single entry on the web app server: fetch it as ApiEntry,
 * replace it with PUT, restart it, delete it, or create entries with POST. Reads and deletes pass
 * the api key, language, app version and device info as separate query values. Writes send a
 * form-encoded field map whose keys match the ones NetworkingModule.getCommonParameters builds.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.api.ApiEntry
import com.calvetec.fieldnotesv3.data.api.ApiUploadInformation
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface EntryApi {
    @GET("/api/v5/android/entries/{entryId}.xml")
    fun download(
        @Path("entryId") entryId: Int,
        @Query("api_key") apiKey: String,
        @Query("mobile_app_lang") appLang: String,
        @Query("mobile_app_version") mobileAppVersion: String,
        @Query("device_info") deviceInfoJson: String
    ): Call<ApiEntry>

    @PUT("/api/v5/android/entries/{entryId}.xml")
    @FormUrlEncoded
    fun putEntry(
        @Path("entryId") entryId: Int, @FieldMap params: HashMap<String, String>
    ): Call<Void>

    /**
     * Unlike putEntry, restarting returns a parsed ApiUploadInformation body instead of Void.
     */
    @POST("/api/v5/android/entries/{entryId}/restart.xml")
    @FormUrlEncoded
    fun restartEntry(
        @Path("entryId") entryId: Int, @FieldMap params: HashMap<String, String>
    ): Call<ApiUploadInformation>

    @DELETE("/api/v5/android/entries/{entryId}.xml")
    fun deleteEntry(
        @Path("entryId") entryId: Int,
        @Query("api_key") apiKey: String,
        @Query("mobile_app_lang") appLang: String,
        @Query("mobile_app_version") mobileAppVersion: String,
        @Query("device_info") deviceInfoJson: String
    ): Call<Void>

    @POST("/api/v5/android/entries.xml")
    @FormUrlEncoded
    fun postEntries(@FieldMap params: HashMap<String, String>): Call<ApiUploadInformation>
}
