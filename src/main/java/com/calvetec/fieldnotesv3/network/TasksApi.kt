/*
 * Declares the assigned-task calls. A GET lists the tasks of one project with the common values as
 * query strings, and three form-encoded POSTs keyed by task id mark a task viewed or completed, or
 * post a message.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.api.ApiAssignedTasks
import com.calvetec.fieldnotesv3.data.api.ApiMessageResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TasksApi {
    @GET("/api/v5/android/projects/{projectId}/assigned_tasks.xml")
    fun assignedTasks(
        @Path("projectId") projectId: Int,
        @Query("api_key") apiKey: String,
        @Query("mobile_app_lang") appLang: String,
        @Query("mobile_app_version") mobileAppVersion: String,
        @Query("device_info") deviceInfoJson: String
    ): Call<ApiAssignedTasks>

    @POST("/api/v5/android/assigned_tasks/{taskId}/viewed.xml")
    @FormUrlEncoded
    fun viewed(
        @Path("taskId") taskId: Int, @FieldMap params: HashMap<String, String>
    ): Call<Void>

    @POST("/api/v5/android/assigned_tasks/{taskId}/completed.xml")
    @FormUrlEncoded
    fun completed(
        @Path("taskId") taskId: Int, @FieldMap params: HashMap<String, String>
    ): Call<Void>

    /**
     * Only message returns a body, parsed as ApiMessageResponse; viewed and completed are typed
     * Void and report success through the HTTP status alone.
     */
    @POST("/api/v5/android/assigned_tasks/{taskId}/message.xml")
    @FormUrlEncoded
    fun message(
        @Path("taskId") taskId: Int, @FieldMap params: HashMap<String, String>
    ): Call<ApiMessageResponse>
}
