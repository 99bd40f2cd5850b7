/*
 * Fetches the project list as ApiProjects from the web app server, passing the api key, language,
 * app version and device info JSON as query strings.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.api.ApiProjects
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ProjectsApi {
    @GET("/api/v5/android/projects.xml")
    fun projects(
        @Query("api_key") apiKey: String,
        @Query("mobile_app_lang") appLang: String,
        @Query("mobile_app_version") mobileAppVersion: String,
        @Query("device_info") deviceInfoJson: String
    ): Call<ApiProjects>
}
