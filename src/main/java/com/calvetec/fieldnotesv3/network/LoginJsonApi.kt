/*
 * Posts form fields to the prelogin keyboard path and parses an ApiKeyboardResponse;
 * NetworkingModule builds it with the Gson converter, which matches the .json path.
 */
package com.calvetec.fieldnotesv3.network

import com.calvetec.fieldnotesv3.data.api.ApiKeyboardResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginJsonApi {
    @POST("/api/v5/android/prelogin/keyboard.json")
    @FormUrlEncoded
    fun keyboard(@FieldMap params: HashMap<String, String>): Call<ApiKeyboardResponse>
}
