/*
 * Snapshots device and locale details at construction and serializes them with Gson into a JSON
 * object.
 */
package com.calvetec.fieldnotesv3.data

import android.os.Build

import com.calvetec.fieldnotesv3.config.Config
import com.google.gson.Gson

import java.util.Locale

class DeviceInfo {

    /**
     * Transient, so Gson leaves the serializer itself out of the JSON.
     */
    @Transient
    private val gson = Gson()

    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    val device = Build.DEVICE
    val systemName = "Android"
    val systemVersion = Build.VERSION.RELEASE
    val playServicesVersion = Config.sPlayServicesVersion
    val locale = Locale.getDefault().language

    fun getJsonString() = gson.toJson(this)
}
