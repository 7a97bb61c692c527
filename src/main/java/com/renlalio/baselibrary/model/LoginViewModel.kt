/*
 * Both calls post JSON through LocationNetworkUtil.sendPostSecret and report back only through
 * their ok and fail callbacks. Each outcome also shows a toast and records a Umeng event. The
 * model holds no state, so the caller keeps the mobile number and the typed code between
 * requesting the code and calling bindMobile. A successful bind stores the server's data object as
 * the user.
 */
package com.renlalio.baselibrary.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import org.json.JSONObject

/** SMS login: ask the server for a code, then bind the mobile with it. */
class LoginViewModel : ViewModel() {

    fun getVerifyCode(userId: String, mobile: String, ok: () -> Unit, fail: () -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "http://position.api.example/location/user/sendCode",
            mapOf("user_id" to userId, "mobile" to mobile),
            {
                // Any 2xx reply counts as a sent code. The reply's msg is shown when present,
                // otherwise a default text.
                BaseConstant.context.toast(msgOf(it) ?: "验证码已发送")
                clickStatistics(BaseConstant.s10006_get_sms_code_success)
                ok()
            },
            {
                BaseConstant.context.toast(it)
                clickStatistics(BaseConstant.s10007_get_sms_code_failed)
                fail()
            })
    }

    fun bindMobile(mobile: String, code: String, oaid: String, ok: () -> Unit, fail: () -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "http://position.api.example/location/user/bindMobile",
            mapOf("mobile" to mobile, "code" to code, "oaid" to oaid, "user_type" to BaseConstant.user_type),
            {
                // A body that is not JSON, or has no data object, gives null. A 2xx reply without
                // data is therefore a failed login: for example {"msg":"验证码错误"} toasts that msg
                // and calls fail.
                val data = runCatching { JSONObject(it).getJSONObject("data").toString() }.getOrNull()
                if (data != null) {
                    UserInfo2.updateUserInfo(data)
                    clickStatistics(BaseConstant.s10009_sms_login_success)
                    ok()
                } else {
                    BaseConstant.context.toast(msgOf(it) ?: "登录失败")
                    clickStatistics(BaseConstant.s10010_sms_login_failed)
                    fail()
                }
            },
            {
                BaseConstant.context.toast(it)
                clickStatistics(BaseConstant.s10010_sms_login_failed)
                fail()
            })
    }

    /**
     * An empty msg and an unparseable body both give null, so callers fall back to their own
     * default text.
     */
    private fun msgOf(body: String): String? =
        runCatching { JSONObject(body).optString("msg") }.getOrNull()?.takeIf { it.isNotEmpty() }
}
