/*
 * Settings-style screen whose three rows open the privacy policy web page, the service agreement
 * page and the about screen. Each listener is set once in onCreate, and the two agreement rows
 * also log a click event before navigating.
 */
package com.renlalio.location.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R

class AppInfoActivity : AppCompatActivity(R.layout.activity_appinfo) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initListener()
    }

    private fun initListener() {
        val activity = this
        findViewById<RelativeLayout>(R.id.privacy).setOnClickListener {
            clickStatistics("60008_my_privacy_policy")
            WebViewActivity.gotoPrivacyPolicy(activity)
        }
        findViewById<RelativeLayout>(R.id.yonghu).setOnClickListener {
            // Logs the same event id as the privacy row before opening the agreement page for
            // AgreementType.fuwu.
            clickStatistics("60008_my_privacy_policy")
            startActivity(
                AgreementContentActivity.getIntent(
                    activity,
                    AgreementType.fuwu
                )
            )
        }
        findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(activity, AboutActivity::class.java))
        }
    }
}
