/*
 * Shows the launch screen and requests ad settings and the IP right away. The rest is left to the
 * block handed to the agreement dialog, which initializes the map SDKs, sets both privacy flags,
 * starts push and analytics, and then opens the home screen.
 */
package com.renlalio.mybase

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.huawei.hms.maps.MapsInitializer
import com.umeng.analytics.MobclickAgent
import com.wayz.location.MapsInitializer as WzMapsInitializer
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.activity.HomeActivity

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .init()
        AgreementDialog.showDialog(this) {
            MapsInitializer.initialize(this@SplashActivity)
            WzMapsInitializer.updatePrivacyShow(
                this@SplashActivity,
                true,
                false
            )
            WzMapsInitializer.updatePrivacyAgree(this@SplashActivity, true)
            PushHelper.init(this@SplashActivity)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            gotoNext()
            clickStatistics("99999_activation")
        }
        // These requests run when showDialog returns, not inside the agreement block.
        AdUtil.askADConfig()
        AdUtil.askIp()

    }

    /**
     * Waits 1.5 seconds on the main handler. The isFinishing check stops the home screen from
     * opening if the splash was closed in the meantime, and finish removes the splash from the
     * back stack.
     */
    private fun gotoNext() {
        BaseConstant.mainHandler.postDelayed({
            if (!isFinishing) {
                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
                finish()
            }
        }, 1500)
    }
}
