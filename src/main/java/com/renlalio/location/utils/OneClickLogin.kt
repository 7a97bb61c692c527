package com.renlalio.location.utils

import android.app.Activity
import android.content.Intent
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.activity.PhoneLoginActivity

/**
 * No carrier one-click SDK is used: login goes through the SMS code page.
 */
class OneClickLogin(private val activity: Activity) {

    fun getLoginToken() {
        clickStatistics("10000_goto_login")
        activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
    }
}
