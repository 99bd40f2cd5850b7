/*
 * Builds Retrofit service proxies for the app's API interfaces and assembles the parameters most
 * of those calls share. Every proxy uses one shared OkHttpClient, but each factory method builds a
 * new Retrofit with the base URL Config returns at that moment. XML-backed services use SimpleXML,
 * while uploaderApi and loginJsonApi use Gson. getCommonParameters produces the map that
 * form-encoded calls take as a field map and GET calls take as separate query values.
 */
package com.calvetec.fieldnotesv3.network

import android.os.Build
import android.util.Log
import com.bugsnag.android.Bugsnag
import com.calvetec.fieldnotesv3.config.Config
import com.calvetec.fieldnotesv3.db.User
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.util.Locale

private const val TAG = "NetworkingModule"

class NetworkingModule {

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().build()

    fun uploaderApi(): UploaderApi {
        return getRetrofitJson().create(UploaderApi::class.java)
    }

    fun projectsApi(): ProjectsApi {
        return getRetrofitXml().create(ProjectsApi::class.java)
    }

    fun tasksApi(): TasksApi {
        return getRetrofitXml().create(TasksApi::class.java)
    }

    fun messageApi(): MessageApi {
        return getRetrofitXml().create(MessageApi::class.java)
    }

    fun entryApi(): EntryApi {
        return getRetrofitXml().create(EntryApi::class.java)
    }

    fun loginApi(): LoginApi {
        return getRetrofitXml().create(LoginApi::class.java)
    }

    fun loginJsonApi(): LoginJsonApi {
        return getRetrofitJson().create(LoginJsonApi::class.java)
    }

    /**
     * createNonStrict lets parsing skip XML elements that the model classes do not declare, and
     * AnnotationStrategy honours converter annotations on those classes.
     */
    fun getRetrofitXml(): Retrofit {
        return Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(
                        Persister(AnnotationStrategy())))
                .baseUrl(Config.getWebAppServer())
                .build()
    }

    fun getRetrofitJson(): Retrofit {
        return Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Config.getWebAppServer())
                .build()
    }

    /**
     * Returns a new mutable map on every call, so callers can add their own fields. api_key is
     * left out when the user has none. If building device_info throws, the error is logged and
     * reported to Bugsnag, and the map is returned without device_info.
     */
    fun getCommonParameters(user: User): HashMap<String, String> {
        val params = hashMapOf<String, String>()

        user.apiKey?.let {
            params["api_key"] = it
        }

        params["mobile_app_version"] = Config.sAppVersion
        params["mobile_app_lang"] = Config.sResourceLangCode

        val deviceInfo = JSONObject()
        try {
            deviceInfo.put("manufacturer", Build.MANUFACTURER)
            deviceInfo.put("model", Build.MODEL)
            deviceInfo.put("device", Build.DEVICE)
            deviceInfo.put("systemName", "Android")
            deviceInfo.put("systemVersion", Build.VERSION.RELEASE)
            deviceInfo.put("playServicesVersion", Config.sPlayServicesVersion)
            deviceInfo.put("locale", Locale.getDefault().language)
            params["device_info"] = deviceInfo.toString()
        } catch (ex: JSONException) {
            Log.e(TAG, "Error adding common parameters: $ex")
            Bugsnag.notify(ex)
        }

        return params
    }
}
