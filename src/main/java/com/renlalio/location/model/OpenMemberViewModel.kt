/*
 * Starts a paid membership purchase and loads the membership list through the app's encrypted POST
 * helper. startPay builds a PayBean from the chosen plan and sends it to the Alipay or WeChat
 * charge endpoint. The server reply is turned into a native SDK payment call, and the outcome
 * reaches the caller through successAction or failAction. The companion object keeps a
 * process-wide weChatPayType LiveData. It is restored from SPUtil when the companion first loads
 * and is refreshed by getWePaySwitch.
 */
package com.renlalio.location.model

import android.app.Activity
import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.activity.OpenMemberActivity
import com.zdc.findlocation.wxapi.WXPayEntryActivity

import kotlin.concurrent.thread

import org.json.JSONObject

class OpenMemberViewModel : ViewModel() {

    /**
     * Runs getPayBean and hands its result straight to payByWxOrAli2. The request goes out right
     * away, so callbacks may fire later on other threads.
     */
    fun startPay(context: Activity, t: OpenMemberActivity.VipList, payType: OpenMemberActivity.PayType, successAction: () -> Unit, failAction: (String) -> Unit) {
        getPayBean(context, t, payType).apply {
            payByWxOrAli2(this, payType, context, successAction, failAction)
        }
    }

    /**
     * Takes the fee and body from the plan. The order id joins the plan name, plan id, user id,
     * channel without its leading underscore, pay type code, the last four digits of the Unix
     * seconds and a fixed "22". For example, "Gold", 3, 42, "_hw", "1" at 123456789 s gives
     * "Gold_3_42_hw_1_6789_22". A null user id is written into the id as "null".
     */
    fun getPayBean(context: Context, t: OpenMemberActivity.VipList, payType: OpenMemberActivity.PayType): PayBean {
        val userId = UserInfo2.getUserInfo()?.user_id
        val order_id = "${t.name}_${t.id}_${userId}_${BaseConstant.channel.removePrefix("_")}_${payType.type}_${(System.currentTimeMillis() / 1000).toString().takeLast(4)}_22"
        val pay_fee = t.now_price
        val body = t.describe
        val group_key = context.packageName
        val group_name = context.applicationInfo.loadLabel(context.packageManager).toString()
        val payNum = 1
        return PayBean(
            order_id, pay_fee, body, group_key, group_name, payNum
        )
    }

    /**
     * Posts the bean to the charge URL for the pay type, then checks that the matching wallet app
     * is installed. The install check runs after the POST has been sent, so a missing app reports
     * failure while the request is still pending. A network failure of the POST is only logged.
     */
    private fun payByWxOrAli2(
        bean: PayBean,
        type: OpenMemberActivity.PayType,
        context: Activity,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        val url = when (type) {
            OpenMemberActivity.PayType.ali -> "http://server.example/location/charge/aliPaymentAndroid"
            OpenMemberActivity.PayType.wx -> "http://server.example/location/charge/weixinPaymentAndroid"
        }
        iLog("url:$url", "支付请求")
        iLog("参数:${bean}", "支付请求")
        LocationNetworkUtil.sendPostSecret(url,
            bean.toMap(),
            {
                iLog(it, "支付后台返回")
                when (type) {
                    OpenMemberActivity.PayType.ali -> {
                        // Takes the signed order string from data.str. If that field is missing or
                        // the JSON is malformed, it reports the fixed failure text and never
                        // starts the SDK.
                        fun doCall(response: String, action: (String) -> Unit) {
                            try {
                                val str = JSONObject(response).getJSONObject("data")
                                    .getString("str")
                                action(str)
                            } catch (e: Exception) {
                                eLog(e.stackTraceToString())
                                failAction("支付失败")
                            }
                        }

                        doCall(it) {
                            // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a
                            // worker thread. The result map is then posted to the main handler so
                            // both callbacks run on the main thread.
                            thread {
                                PayTask(context).payV2(it, true).run {
                                    // The visitor login is repeated after every Alipay result,
                                    // whether the payment succeeded or not.
                                    UserInfo2.visitorLogin()
                                    this@OpenMemberViewModel.iLog(this.toString(), "支付宝返回")
                                    BaseConstant.mainHandler.post {
                                        val memo = this["memo"] as? String
                                        // Only "9000" counts as success. It records a statistic,
                                        // calls successAction and returns from the post block
                                        // early, so failAction is skipped. Every other status
                                        // becomes a failure message, and any status not listed
                                        // maps to the generic text.
                                        val msg = when (this["resultStatus"]) {
                                            "9000" -> {
                                                clickStatistics("30007_paysuccess")
                                                successAction.invoke()
                                                return@post
                                            }
                                            "8000" -> "正在处理中"
                                            "4000" -> {
                                                clickStatistics("30009_payerror")
                                                "订单支付失败"
                                            }
                                            "5000" -> "重复请求"
                                            "6001" -> {
                                                clickStatistics("30008_paycancel")
                                                "中途取消"
                                            }
                                            "6004" -> "支付结果未知"
                                            else -> "未知"
                                        }
                                        // The Alipay memo takes precedence over the status text
                                        if (memo.isNullOrEmpty()) failAction.invoke(msg) else failAction.invoke(memo)
                                    }
                                }
                            }
                        }
                    }
                    OpenMemberActivity.PayType.wx -> {
                        fun doCall(response: String) {
                            try {
                                // This reads the outer `it`, which is the same string passed in as
                                // response. The SDK fields sit in responseData.app_response, and
                                // notify_url must also be present even though it is not used
                                // later.
                                val responseData = JSONObject(it).getJSONObject("responseData")
                                val notify_url = responseData.getString("notify_url")
                                val app_response = responseData.getJSONObject("app_response")
                                val APP_ID = app_response.getString("appid")

                                //初始化WXAPI
                                val msgApi: IWXAPI = WXAPIFactory.createWXAPI(
                                    context,
                                    APP_ID,
                                    false
                                )
                                // The app id from this response is stored on the shared
                                // WXPayEntryActivity field before the request is sent.
                                WXPayEntryActivity.appid = APP_ID
                                msgApi.registerApp(context.packageName)


                                val pay = PayReq()
                                pay.appId = APP_ID
                                pay.partnerId = app_response.getString("partnerid")
                                pay.prepayId = app_response.getString("prepayid")
                                pay.nonceStr = app_response.getString("noncestr")
                                pay.timeStamp = app_response.getString("timestamp")
                                pay.packageValue = app_response.getString("package")
                                pay.sign = app_response.getString("sign")
                                // sendReq only hands the request to WeChat. The final result does
                                // not come back through this method, so no callback is called here
                                // on success.
                                msgApi.sendReq(pay)
                            } catch (e: Exception) {
                                eLog(e.stackTraceToString())
                                // After a parse or SDK failure, the server's own msg field is
                                // shown if it can be read. Otherwise a fixed server-error text is
                                // used.
                                var msg: String
                                try {
                                    msg = JSONObject(response).getString("msg")
                                } catch (e: Exception) {
                                    msg = "服务器异常"
                                }
                                failAction(msg)
                            }
                        }

                        doCall(it)
                    }
                }
            }
        ) {
            iLog(it, "支付失败")
        }

        // getPackageInfo throws when the package is absent. Only that exception leads to the
        // not-installed message, while a found package leads to no further action here.
        when (type) {
            OpenMemberActivity.PayType.ali -> {
                try {
                    context.packageManager.getPackageInfo(
                        "com.eg.android.AlipayGphone",
                        0
                    )
                } catch (e: Exception) {
                    failAction("未安装支付宝")
                }
            }
            OpenMemberActivity.PayType.wx -> {
                try {
                    context.packageManager.getPackageInfo(
                        "com.tencent.mm",
                        0
                    )
                } catch (e: Exception) {
                    failAction("未安装微信")
                }
            }
        }
    }

    /**
     * Each element of data is parsed into a VipList with Gson. The list goes back reversed, so the
     * server's last entry comes first. Any parse error sends the raw response text to failAction,
     * not a readable message.
     */
    fun getList(successAction: (MutableList<OpenMemberActivity.VipList>) -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            url = "http://server.example/location/charge/memberList",
            mapOf(
                "project" to "zdc",
                "platform" to BaseConstant.channel
            ),
            {
                try {
                    iLog(it, "会员列表")
                    val g = Gson()
                    val array = JSONObject(it).getJSONArray("data")
                    val vipList = mutableListOf<OpenMemberActivity.VipList>()
                    for (i in 0 until array.length()) {
                        val t =
                            g.fromJson(array.getString(i), OpenMemberActivity.VipList::class.java)
                        vipList.add(t)
                    }
                    successAction(vipList.asReversed())
                } catch (e: Exception) {
                    failAction(it)
                    e.printStackTrace()
                }
            },
            { failAction(it) }
        )
    }

    /**
     * Pairs each WeChat pay mode with the integer code used by the server and by the saved
     * preference. Codes not listed here map to `not` in initWechatType.
     */
    enum class WeChatType(val code: Int) {
        app(3),
        lakala(2),
        not(1),
    }

    companion object {

        /**
         * Asks the server which WeChat pay mode this package and version should use. On code 200
         * it applies data.pay_type first and then saves it, so the next launch can restore it.
         * Other codes, parse errors and network failures are logged and leave the current value
         * unchanged.
         */
        fun getWePaySwitch() {
            LocationNetworkUtil.sendPostSecret(
                "http://server.example/usercenter/payment/PosiPayment",
                mapOf(
                    "user_package" to BaseConstant.context.packageName,
                    "version" to BaseConstant.getVersionName()
                ),
                {
                    try {
                        JsonParser.parseString(it).run {
                            when (asJsonObject["code"].asInt) {
                                200 -> {
                                    asJsonObject["data"].asJsonObject["pay_type"].asInt.also {
                                        initWechatType(it)
                                        SPUtil.getInstance().putInt(WECHAT_TYPE_KEY, it)
                                    }
                                }
                                else -> {
                                    this@Companion.iLog("获取微信支付类型失败")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        iLog("获取微信支付类型失败")
                        e.printStackTrace()
                    }
                },
                {
                    iLog("获取微信支付类型失败")
                }
            )
        }

        private const val WECHAT_TYPE_KEY: String = "wechat_type_k"
        val weChatPayType = MutableLiveData<WeChatType>()

        // Restore the last saved payment type, if any
        init {
            // -1 means no value has been saved yet. In that case weChatPayType stays unset until
            // getWePaySwitch succeeds.
            SPUtil.getInstance().getInt(WECHAT_TYPE_KEY, -1).also {
                if (it != -1)
                    initWechatType(it)
            }
        }

        /**
         * Looks up the enum by its code and publishes it with LiveData setValue. A code with no
         * match falls back to `not`, so code 3 gives app and code 5 gives not.
         */
        internal fun initWechatType(code: Int) {

            iLog("初始化支付方式配置")
            val type = WeChatType.values().find { it.code == code }
            iLog("${type?.name}支付")
            weChatPayType.value = type ?: WeChatType.not
        }
    }
}
