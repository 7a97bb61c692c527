/*
 * Offers VIP at most once per process when the home screen is first entered. init registers
 * activity callbacks on the application, and the first resumed HomeActivity triggers the check.
 * Calling init again adds another callback, but the shared flag still limits the prompt to one.
 */
package com.renlalio.location.dialog

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.openVip

/**
 * The pay prompt on entering the app: the first time HomeActivity is resumed in this process, a
 * logged-in user who cannot use VIP features is offered VIP.
 */
object EnterAppPayDialogUtil {

    private var homeSeen = false

    fun init() {
        BaseApplication.context.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (homeSeen || activity !is HomeActivity) return
                // The flag is set before the check, so a user who is logged out or already VIP at
                // this moment is not asked again later in the same process.
                homeSeen = true
                // Users with no stored info get no prompt. doNotVipShowDialog checks VIP again on
                // its own, so the extra test here is the login.
                if (UserInfo2.getUserInfo() != null && !UserInfo2.isCanUseVip()) {
                    PayTipDialog(activity, PayTipDialog.PayTipType.suoding).doNotVipShowDialog {
                        activity.openVip()
                    }
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
