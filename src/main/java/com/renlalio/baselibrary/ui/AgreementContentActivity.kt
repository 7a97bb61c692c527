/*
 * Shows an agreement text that is stored as a string resource. getIntent records the agreement
 * type by its enum name. onCreate reads that name back, sets the title and fills the content view,
 * formatting the text with the app label and a company name that depends on the distribution
 * channel. The back button only finishes the activity.
 */
package com.renlalio.baselibrary.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.R

class AgreementContentActivity : AppCompatActivity() {

    companion object {
        private const val TYPE_KEY = "agreement_flag"

        fun getIntent(context: Context?, type: AgreementType): Intent {
            return Intent(context, AgreementContentActivity::class.java).apply {
                // Stores the enum's name rather than the enum itself, so onCreate has to turn it
                // back into a constant with valueOf.
                putExtra(TYPE_KEY, type.name)
            }
        }

        private var companyName = "示例甲方单位"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement_content_base)
        // 设置沉浸栏
        ImmersionBar.with(this).init()
        // The company name sits in the companion object, so once this channel sets it, it keeps
        // that value for later launches in the same process.
        if (BaseConstant.channel == "_huawei") {
            companyName = "示例乙方单位"
        }
        // A missing extra falls back to fuwu. A name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        val type = intent.getStringExtra(TYPE_KEY)?.let {
            AgreementType.valueOf(it)
        } ?: AgreementType.fuwu
        when (type) {
            AgreementType.fuwu -> {
                findViewById<TextView>(R.id.titleText).text = "服务协议"
                fuwu()
            }
            else -> {
            }
        }
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
    }

    private fun fuwu() {
        findViewById<TextView>(R.id.agreementContent).text =
            getString(R.string.userAgreement, packageManager.getApplicationLabel(applicationInfo), companyName)
    }
}
