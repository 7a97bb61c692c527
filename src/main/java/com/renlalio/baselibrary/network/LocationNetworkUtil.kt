package com.renlalio.baselibrary.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

object LocationNetworkUtil {

    /**
     * With the JVM property `location.server` set (e.g. http://127.0.0.1:18080) the scheme, host
     * and port of [url] are replaced by it; unset, [url] is returned unchanged.
     */
    fun resolve(url: String): String {
        val server = System.getProperty("location.server")?.trimEnd('/')
        if (server.isNullOrEmpty()) return url
        return url.replaceFirst(Regex("^[a-zA-Z]+://[^/?#]+"), server)
    }

    /**
     * POSTs [params] as a JSON body. A 2xx answer gives its raw body to [successAction]; anything
     * else gives [failAction] the body's "msg", or the error text. Both run on the main thread.
     */
    fun sendPostSecret(
        url: String,
        params: Map<String, Any?>,
        successAction: (String) -> Unit,
        failAction: (String) -> Unit
    ) {
        val target = resolve(url)
        val body = JSONObject(params).toString()
        iLog("$target $body", "请求")
        val request = object : StringRequest(Request.Method.POST, target, {
            iLog("$target $it", "响应")
            successAction(it)
        }, { error ->
            val text = error.networkResponse?.data?.let { String(it, Charsets.UTF_8) }
            eLog("$target ${error.networkResponse?.statusCode} ${text ?: error.toString()}", "响应")
            val msg = text?.let { runCatching { JSONObject(it).optString("msg") }.getOrNull() }
            failAction(if (msg.isNullOrEmpty()) (error.message ?: error.toString()) else msg)
        }) {
            override fun getBodyContentType() = "application/json; charset=utf-8"
            override fun getBody(): ByteArray = body.toByteArray(Charsets.UTF_8)

            // The servers answer UTF-8 JSON; Volley's own default charset would be ISO-8859-1.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> = Response.success(
                String(response.data, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))),
                HttpHeaderParser.parseCacheHeaders(response)
            )
        }
        // No retry: a repeated POST would send a second SMS code or a second order.
        request.retryPolicy = DefaultRetryPolicy(15000, 0, 1f)
        BaseConstant.volley.add(request)
    }
}
