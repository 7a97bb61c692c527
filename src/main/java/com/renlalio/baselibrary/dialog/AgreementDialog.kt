/*
 * Builds a consent dialog whose text holds two tappable links, one to the user agreement page and
 * one to the privacy policy. showDialog is the entry point: it checks the stored flag and either
 * runs the callback at once or shows the dialog. Agreeing stores the flag, dismisses and calls
 * onAgree. Declining dismisses and finishes the host activity.
 */
package com.renlalio.baselibrary.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil

/** First-start consent: agreeing is stored and runs onAgree; declining leaves the app. */
class AgreementDialog private constructor(activity: AppCompatActivity, onAgree: () -> Unit) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_agreement)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps cannot close the dialog, so the user must pick one of the two
        // buttons.
        setCancelable(false)
        val content = SpannableStringBuilder("欢迎使用！我们非常重视您的个人信息和隐私保护。请您在使用前仔细阅读")
        content.link("《用户协议》") { activity.startActivity(AgreementContentActivity.getIntent(activity, AgreementType.fuwu)) }
        content.append("和")
        content.link("《隐私政策》") { WebViewActivity.gotoPrivacyPolicy(activity) }
        content.append("，点击“同意”即表示您已阅读并同意全部条款。")
        findViewById<TextView>(R.id.agreementDialogText).apply {
            text = content
            // Without LinkMovementMethod the ClickableSpans would still be drawn, but taps on them
            // would do nothing.
            movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<View>(R.id.agreementAgree).setOnClickListener {
            // The flag is written before onAgree runs. Anything the callback starts that reads
            // getIsAgreement therefore already sees true.
            SPUtil.getInstance().putBoolean(AGREEMENT_KEY, true)
            dismiss()
            onAgree()
        }
        findViewById<View>(R.id.agreementDisagree).setOnClickListener {
            dismiss()
            activity.finish()
        }
    }

    private fun SpannableStringBuilder.link(label: String, action: () -> Unit) {
        // start is taken before the append, so the span covers exactly the label. For example,
        // with 10 characters already present, 《用户协议》 (6 characters) spans 10 to 16. The exclusive
        // flags keep the following 和 out of the link.
        val start = length
        append(label)
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = action()
        }, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private const val AGREEMENT_KEY = "agreement_agreed"

        fun showDialog(activity: AppCompatActivity, onAgree: () -> Unit) {
            // Once the user has agreed, the callback runs immediately and no dialog is created.
            if (getIsAgreement(activity)) onAgree() else AgreementDialog(activity, onAgree).show()
        }

        /** Read from SPUtil's file, so another process sees the answer too. */
        @Suppress("UNUSED_PARAMETER")
        fun getIsAgreement(context: Context): Boolean = SPUtil.getInstance().getBoolean(AGREEMENT_KEY, false)
    }
}
