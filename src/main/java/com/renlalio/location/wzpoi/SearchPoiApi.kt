/*
 * Searches a remote place endpoint for a keyword within a city and returns the parsed places in a
 * Result, so network and JSON errors reach the caller as failures rather than as thrown
 * exceptions.
 */
package com.renlalio.location.wzpoi

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object SearchPoiApi {

    private const val ACCESS_KEY = "YOUR_ACCESS_KEY"

    private val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }
    val gson = Gson()


    suspend fun search(keyWord:String,city:String): Result<List<SearchPoiResult>> {
        // Encoding keeps characters such as spaces or an ampersand from breaking the query string,
        // so "a&b" is sent as "a%26b".
        val name = URLEncoder.encode(keyWord, "UTF-8")
        val cityName = URLEncoder.encode(city, "UTF-8")
        val url =
            LocationNetworkUtil.resolve("https://api.newayz.com/location/scenario/v1/placesearch?name=$name&access_key=$ACCESS_KEY&city=$cityName")
        // the access key is kept out of the log
        iLog(url.replace(ACCESS_KEY, "***"),"发出请求")
        val request = Request.Builder().url(url).get().build()
        // execute() blocks the calling thread, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            runCatching {
                val body = okHttpClient.newCall(request).execute().use { it.body?.string() }
                // The anonymous TypeToken keeps the List element type that erasure would drop, and
                // a null or empty body makes Gson return null, which becomes an empty list.
                gson.fromJson<List<SearchPoiResult>>(
                    body,
                    object : TypeToken<List<SearchPoiResult>>() {}.type
                ) ?: emptyList()
            }
        }
    }
}
