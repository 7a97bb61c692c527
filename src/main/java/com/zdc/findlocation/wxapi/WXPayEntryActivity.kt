/*
 * Receives the payment callback intent from the WeChat SDK, hands it to an IWXAPI built from the
 * companion's appid, publishes success or failure of a pay response through the shared
 * wechatPayResult LiveData, and finishes on every path. appid has to be set before the activity
 * starts, because onCreate reads it once. onNewIntent reuses the api created in onCreate.
 */
package com.zdc.findlocation.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.renlalio.baselibrary.bean.UserInfo2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** WeChat opens this after a payment; it passes the result on and closes. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, appid)
        // handleIntent returns false when the intent is not an SDK callback, so the activity
        // closes instead of staying open and empty.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls see the new callback rather than
        // the first one.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) = finish()

    override fun onResp(resp: BaseResp?) {
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // An errCode of 0 is the SDK's success code; any other code, such as a cancel,
            // publishes false.
            wechatPayResult.value = resp.errCode == 0
            // A paid order changes the user's VIP state, so the user is fetched again.
            if (resp.errCode == 0) UserInfo2.visitorLogin()
        }
        // Finishes after every response, including responses that are not payments.
        finish()
    }

    companion object {
        var appid: String = ""
        /**
         * Lives in the companion, so observers keep receiving the latest result across all
         * instances of this activity.
         */
        val wechatPayResult = MutableLiveData<Boolean>()
    }
}
