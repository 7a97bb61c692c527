package com.renlalio.location.activity

import android.app.Activity
import android.content.*
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.*
import android.widget.*
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.location.R
import com.renlalio.support.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // The customer-service page expected both in the in-app WebView extra and in the external VIEW
    // intent.
    private val kefu = "https://your-tenant.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID"

    // Taps the view, then takes the intent it started, or null if the tap started nothing; the
    // intent is consumed, so it is not seen twice.
    private fun Activity.tap(id: Int): Intent? {
        findViewById<View>(id).performClick()
        return shadowOf(this).nextStartedActivity
    }

    // Registers a resolver for exactly this intent, so the package manager reports an installed
    // app that can handle it.
    private fun installAppFor(intent: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "other.app.Main" } })

    @Test
    fun sendFeedbackOpensItsPageAndBothCopyButtonsCopy() {
        val page = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        assertEquals(SendFeedbackActivity::class.java.name, page.tap(R.id.sendFeedback)?.component?.className)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        page.tap(R.id.endIcon2)
        assertEquals("feedback@mail.example", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        page.tap(R.id.endIcon3)
        assertEquals("123456789", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun mailAndCustomerServiceUseAnInstalledAppOrFallBack() {
        // With activity checking on, starting an intent that nothing resolves fails as on a
        // device, so the fallback paths run.
        shadowOf(app).checkActivities(true)
        val page = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // With no mail app, nothing is started and only the toast appears.
        assertNull(page.tap(R.id.sendMail))
        assertEquals("请先安装邮箱应用", ShadowToast.getTextOfLatestToast())
        val inApp = page.tap(R.id.sendQQ)!!
        assertEquals(WebViewActivity::class.java.name, inApp.component?.className)
        assertEquals(kefu, inApp.getStringExtra("url_key"))

        installAppFor(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example")))
        installAppFor(Intent(Intent.ACTION_VIEW, Uri.parse(kefu)))
        val mail = page.tap(R.id.sendMail)!!
        assertEquals(Intent.ACTION_SENDTO to "mailto:feedback@mail.example", mail.action to mail.dataString)
        val browser = page.tap(R.id.sendQQ)!!
        assertEquals(Intent.ACTION_VIEW to kefu, browser.action to browser.dataString)
    }

    @Test
    fun sendFeedbackRefusesAnEmptyTextAndSendsATypedOne() {
        StubServer.url
        val page = Robolectric.buildActivity(SendFeedbackActivity::class.java).setup().get()
        val sent = { StubServer.log().count { it.contains("/location/user/feedback 200") } }
        // The log may already hold lines from earlier tests in the JVM, so the check compares
        // against this starting count.
        val before = sent()
        // An empty text is refused with a toast, and the page stays open.
        page.tap(R.id.feedbackSubmit)
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
        page.findViewById<EditText>(R.id.feedbackInput).setText("好友位置更新太慢")
        page.tap(R.id.feedbackSubmit)
        // The server's log line comes through its output stream, maybe after the app got its answer.
        idleUntil { page.isFinishing && sent() == before + 1 }
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun appInfoOpensPrivacyAgreementAndAbout() {
        val page = Robolectric.buildActivity(AppInfoActivity::class.java).setup().get()
        // The privacy link must carry content_type=pp followed by another parameter.
        assertTrue(page.tap(R.id.privacy)!!.getStringExtra("url_key")!!.contains("content_type=pp&"))
        val agreement = page.tap(R.id.yonghu)!!
        assertEquals(AgreementContentActivity::class.java.name, agreement.component?.className)
        // The agreement screen gets its type through the agreement_flag extra, here the service
        // agreement.
        assertEquals("fuwu", agreement.getStringExtra("agreement_flag"))
        assertEquals(AboutActivity::class.java.name, page.tap(R.id.aboutUs)?.component?.className)
    }
}
