/*
 * Wraps Umeng setup in two steps, preInit and then init, each guarded by a catch of Throwable.
 * When registration succeeds, the device token is kept in SPUtil and, if a user is already stored,
 * uploaded to the server. getDeviceToken reads the kept token back and treats an empty value as
 * none.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent

/**
 * Umeng push. Keys come from the manifest meta-data UMENG_APPKEY / UMENG_MESSAGE_SECRET. An SDK
 * failure (no keys, no Umeng service in a test host) is logged and never crashes the app.
 */
object PushHelper {
    private const val DEVICE_TOKEN_KEY = "push_device_token"

    fun preInit(context: Context) {
        try {
            // metaDataOf turns missing meta-data into an empty string, so an absent key reaches
            // the SDK as "" instead of failing the lookup.
            UMConfigure.preInit(context, metaDataOf(context, "UMENG_APPKEY"), BaseConstant.channel)
        } catch (e: Throwable) {
            eLog("友盟预初始化失败: $e")
        }
    }

    fun init(context: Context) {
        try {
            UMConfigure.init(
                context, metaDataOf(context, "UMENG_APPKEY"), BaseConstant.channel,
                UMConfigure.DEVICE_TYPE_PHONE, metaDataOf(context, "UMENG_MESSAGE_SECRET")
            )
            // Registration answers asynchronously. The callbacks run after this try block has
            // finished, so its catch does not cover them.
            PushAgent.getInstance(context).register(object : IUmengRegisterCallback {
                override fun onSuccess(deviceToken: String) {
                    iLog(deviceToken, "推送注册成功")
                    SPUtil.getInstance().putString(DEVICE_TOKEN_KEY, deviceToken)
                    // With no user stored yet, nothing is uploaded now, and the token waits in
                    // SPUtil.
                    UserInfo2.getUserInfo()?.let { requestPushDeviceToken(it.user_id, deviceToken) }
                }

                override fun onFailure(code: String?, msg: String?) {
                    eLog("$code,$msg", "推送注册失败")
                }
            })
        } catch (e: Throwable) {
            eLog("友盟初始化失败: $e")
        }
    }

    fun getDeviceToken(): String? = SPUtil.getInstance().getString(DEVICE_TOKEN_KEY)?.takeIf { it.isNotEmpty() }

    /**
     * Failures are only logged. sendPostSecret sets zero retries, so a failed upload is not
     * repeated here.
     */
    fun requestPushDeviceToken(userId: Int, token: String) {
        LocationNetworkUtil.sendPostSecret(
            "http://position.api.example/location/user/pushToken",
            mapOf("user_id" to userId, "device_token" to token),
            { iLog(it, "上传推送token") },
            { eLog(it, "上传推送token") }
        )
    }
}
