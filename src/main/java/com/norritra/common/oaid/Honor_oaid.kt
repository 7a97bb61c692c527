/*
 * Gets the device OAID and caches it in memory for the process. The _honor channel tries
 * XinTongIdentification first, and the Umeng callback is used otherwise or on null.
 */
package com.norritra.common.oaid

import android.content.Context
import com.norritra.common.AutoServiceManager
import com.umeng.commonsdk.UMConfigure
import com.umeng.commonsdk.listener.OnGetOaidListener
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.iLog

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 之前的oaid ,重启app就没有了，暂存 ram
 */
private var oaid: String? = null

/**
 * 单例OAID
 */
suspend fun Context.getOaid(): String {
    oaid?.let {
        return it
    }
    if (BaseConstant.channel == "_honor") {
        iLog("荣耀渠道使用信通院oaid")
        val xinTongIdentification = AutoServiceManager.getXinTongIdentification()
        oaid = xinTongIdentification?.getOaid(this)
    }
    if (oaid == null) {
        iLog("使用友盟oaid")
        oaid = suspendCoroutine { continuation ->
            var c: Continuation<String?>? = continuation
            UMConfigure.getOaid(this@getOaid, object : OnGetOaidListener {
                override fun onGetOaid(id: String?) {
                    this@getOaid.iLog("oaid:$id")
                    oaid = id
                    // Clearing c means a repeated onGetOaid cannot resume the continuation a
                    // second time, which would throw.
                    c?.resume(id)
                    c = null
                }
            })
        }
    }
    // When Umeng reports null the cache stays empty, so "unknown" is returned and the next call
    // asks again.
    return oaid ?: "unknown"
}

suspend fun getOaid(): String {
    return BaseConstant.context.getOaid()
}
