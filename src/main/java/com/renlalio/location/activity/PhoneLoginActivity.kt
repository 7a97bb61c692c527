/*
 * Runs an SMS-code phone login screen. onCreate builds a clickable agreement line with links to
 * the user agreement and privacy policy, then initListener wires three controls. The protocol
 * row's selected flag records consent. The code button requests an SMS code. The login button
 * validates consent, number and code before calling bindMobile. A shared loading dialog is shown
 * around both requests, and any non-null user info observed closes the screen.
 */
package com.renlalio.location.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.common.oaid.getOaid
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import kotlinx.coroutines.launch

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base) {

    private val loginViewModel by lazy {
        ViewModelProvider(this)[LoginViewModel::class.java]
    }
    /**
     * Read once when the activity is constructed. Later changes to the stored user are not picked
     * up, and null is sent as an empty string.
     */
    private val userId = UserInfo2.getUserInfo()?.user_id
    /**
     * Lazy, so the dialog is only created the first time either request shows it. Both requests
     * share this one instance.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tied to this activity's lifecycle. Any non-null UserInfo2 emission finishes the screen,
        // while a null emission is ignored.
        UserInfo2.observe(this) {
            it?.apply {
                finish()
            }
        }
        val sb = SpannableStringBuilder()
        val xieyi = SpannableString("《用户协议》")
        xieyi.setSpan(object : ClickableSpan() { // 可点击的文字
            override fun onClick(widget: View) {
                startActivity(
                    AgreementContentActivity.getIntent(
                        this@PhoneLoginActivity,
                        AgreementType.fuwu
                    )
                )
            }
        }, 0, xieyi.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val zhengce = SpannableString("《隐私政策》")
        zhengce.setSpan(object : ClickableSpan() { // 可点击的文字

            override fun onClick(widget: View) {
                WebViewActivity.gotoPrivacyPolicy(this@PhoneLoginActivity)
            }

        }, 0, zhengce.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The colour span stops one character short, so the closing bracket keeps the default text
        // colour. The clickable span above still covers it, for example all 6 characters of
        // 《用户协议》.
        xieyi.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF285FF5")),
            0,
            xieyi.length - 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        zhengce.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF285FF5")),
            0,
            zhengce.length - 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.agreement).text = sb.append(SpannableString("登录即同意"))
            .append(xieyi).append("和").append(zhengce)
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        findViewById<TextView>(R.id.agreement).movementMethod = LinkMovementMethod.getInstance() //链接跳转
        initListener()
    }

    private fun initListener() {
        // Sets the initial consent state. The two listed channels always start unchecked, and
        // every other channel takes PagerEnum.getAgreementSwitch().
        findViewById<LinearLayout>(R.id.protocol).isSelected =
            when (BaseConstant.channel) {
                "_huawei", "_vivo" -> false
                else -> PagerEnum.getAgreementSwitch()
            }
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the character count is checked, so any 11 characters pass. For example,
            // "1381234567" (10 characters) is rejected before the button is disabled.
            if (mobile.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // The button is disabled until either callback runs, so repeated taps cannot start a
            // second request while one is pending.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics("10005_get_sms_code_click")
            // Both callbacks do the same thing, so success and failure alike restore the button
            // and hide the dialog.
            loginViewModel.getVerifyCode(userId?.toString() ?: "", mobile, {
                loadingDialog.dismiss()
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
            }, {
                loadingDialog.dismiss()
                findViewById<TextView>(R.id.getVerifyCode).isEnabled = true
            })
        }
        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            // Consent is checked before the inputs. Hiding the keyboard keeps the toast visible
            // when the number field has focus.
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast("请先同意用户协议和隐私政策")
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                return@setOnClickListener
            }
            val mobile = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (mobile.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            val code = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            if (code.isBlank()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            // lifecycleScope cancels this coroutine when the activity is destroyed. The checks
            // above run synchronously on the click, before launch.
            lifecycleScope.launch {
                loadingDialog.show()
                clickStatistics("10008_sms_login_click")
                // The OAID is fetched at each login tap and passed with the number and code. Both
                // callbacks only hide the dialog, and leaving the screen relies on the UserInfo2
                // observer.
                loginViewModel.bindMobile(mobile, code, this@PhoneLoginActivity.getOaid(), {
                    loadingDialog.dismiss()
                }, {
                    loadingDialog.dismiss()
                })
            }
        }
    }
}
