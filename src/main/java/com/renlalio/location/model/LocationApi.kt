package com.renlalio.location.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

/**
 * POSTs to the location server and hands the parsed {code, msg, data} reply to ok. A code other
 * than 200, an unreadable reply or an exception while ok handles it ends in fail with a message.
 */
internal fun postLocation(
    url: String,
    params: Map<String, Any?>,
    ok: (JSONObject) -> Unit,
    fail: (String) -> Unit
) {
    LocationNetworkUtil.sendPostSecret(url, params, { body ->
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            null
        }
        when {
            json == null -> fail("服务器异常")
            json.optInt("code", 200) != 200 -> fail(json.optString("msg", "请求失败"))
            else -> try {
                ok(json)
            } catch (e: Exception) {
                Log.e("LocationApi", "$url: ${e.stackTraceToString()}")
                fail("数据解析失败")
            }
        }
    }, fail)
}

/**
 * The reply's "data" array as a list of T; an absent array gives an empty list.
 */
internal inline fun <reified T> JSONObject.dataList(): List<T> =
    Gson().fromJson(optJSONArray("data")?.toString() ?: "[]", object : TypeToken<List<T>>() {}.type)
