/*
 * Sends a JSON POST to a module-settings endpoint and returns the result only through a
 * caller-supplied OkHttp callback. getModuleSetting builds the URL and hands off to
 * postWithParaPJsonStr. That method builds a fresh client for each call, enqueues the request
 * asynchronously, then shuts the client down. getWithoutPJsonStr is a GET counterpart with the
 * same client lifecycle.
 */
package com.selnodex.adframe.api

import android.util.Log

import java.io.IOException

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class ApiFunc {
    private val mTAG = ApiFunc::class.java.name
    private var apiGetModuleSetting: String = "getModuleSetting"
    private object ContentType {
        const val title = "Content-Type"
        const val json = "application/json"
        const val xxxForm = "application/x-www-form-urlencoded"
    }
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * <h2>API 使用方法</h2>
     * ApiFunc().getModuleSetting(baseIpAddress, port, jsonObject, callback)
     *   var baseIpAddress = "http://127.0.0.1"
     *   var port = "9523"
     *   var jsonObject = JSONObject().apply {
     *              put("modId", modId)
     *              put("userNum", userNum)
     *          }
     *   Log.d(mTAG, "getModuleSetting jsonObject = $jsonObject")
     */
    fun getModuleSetting(baseIpAddress: String,
                         port: String,
                         jsonObject: JSONObject,
                         callback: Callback?) {
        Log.d(mTAG, "ApiFunc->getModuleSetting")

        val url = "$baseIpAddress:$port" + "/" + apiGetModuleSetting
        // With a null callback nothing is sent, since the callback is the only way a result
        // reaches the caller.
        if (callback != null)
            postWithParaPJsonStr(url, jsonObject, callback)
    }

    private fun getWithoutPJsonStr(url : String, callback: Callback) {
        Log.d(mTAG, "->getWithoutPJsonStr")
        val mClient = OkHttpClient().newBuilder()
            .retryOnConnectionFailure(false)
            .build()
        val request = Request.Builder().url(url).build()
        try {
            // enqueue returns Unit, so the logged value is kotlin.Unit; the real response or
            // failure arrives later on the callback, on OkHttp's dispatcher thread.
            val response = mClient.newCall(request).enqueue(callback)
            Log.d("getWithoutPJsonStr", "response = $response")
            // ExecutorService.shutdown refuses new tasks but lets the already enqueued call run,
            // which is why each request builds its own client.
            mClient.dispatcher.executorService.shutdown()
            mClient.connectionPool.evictAll()
            mClient.cache?.close()
        } catch (e :IOException) {
            e.printStackTrace()
        }
    }
    private fun postWithParaPJsonStr(url : String, jsonObject: JSONObject, callback: Callback) {
        Log.d(mTAG, "->postWithParaPJsonStr")
        Log.d(mTAG, "send jsonObject = $jsonObject")
        val mClient = OkHttpClient().newBuilder()
            .retryOnConnectionFailure(false)
            .build()
        // The body is the JSON text encoded as UTF-8 and labelled application/json.
        val body = jsonObject.toString().toRequestBody(mediaType)
        val request = Request.Builder()
            .url(url)
            .post(body).build()
        try {
            val response = mClient.newCall(request).enqueue(callback)
            Log.d("postWithParaPJsonStr", "response = $response")
            mClient.dispatcher.executorService.shutdown()
            mClient.connectionPool.evictAll()
            mClient.cache?.close()
        } catch (e :IOException) {
            e.printStackTrace()
        }
    }
}
