package com.renlalio.location.model

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renlalio.baselibrary.bean.PayBean
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

/**
 * WeChat pay through Lakala's cashier page: the order is placed, its pay_url is opened (a browser,
 * else the in-app web page), and when the activity comes back the order status is asked once.
 */
class LakalaPay<T>(private val activity: AppCompatActivity, private val user: T) {

    private var paySuccessCall: (() -> Unit)? = null

    /**
     * The order waiting for its status check when the activity resumes.
     */
    private var pendingOrder: String? = null

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                pendingOrder?.let { checkOrder(it) }
            }
        })
    }

    fun setPaySuccessCall(action: () -> Unit) {
        paySuccessCall = action
    }

    /**
     * callback runs once the order request has been answered, whatever the answer.
     */
    fun startWxPay(payBean: PayBean, callback: () -> Unit) {
        iLog("拉卡拉下单:${payBean.buy_order_number},用户:$user")
        postLocation("http://server.example/location/charge/lakalaPaymentAndroid", payBean.toMap(), {
            val payUrl = it.getJSONObject("data").getString("pay_url")
            pendingOrder = payBean.buy_order_number
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                activity.startActivity(WebViewActivity.getIntent(activity, payUrl))
            }
            callback()
        }, {
            activity.toast(it)
            callback()
        })
    }

    private fun checkOrder(orderNumber: String) {
        pendingOrder = null
        postLocation(
            "http://server.example/location/charge/orderStatus",
            mapOf("buy_order_number" to orderNumber),
            {
                if (it.optJSONObject("data")?.optBoolean("paid") == true) {
                    UserInfo2.visitorLogin()
                    paySuccessCall?.invoke()
                } else {
                    activity.toast("订单未支付")
                }
            },
            { activity.toast(it) }
        )
    }
}
