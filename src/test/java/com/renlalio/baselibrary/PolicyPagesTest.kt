/*
 * Robolectric tests of the policy pages: the service agreement text, the URLs the five
 * WebViewActivity goto helpers start, the privacy statement texts and its long-press copy, and the
 * about page. Each test builds its activity through setup and then reads views or takes the next
 * started intent from the shadow. Expected strings are built from the label the package manager
 * reports, so they follow the app's label rather than a fixed name.
 */
package com.renlalio.baselibrary

import android.content.*
import android.view.*
import android.widget.*
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.WebViewActivity
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PolicyPagesTest {
    // A getter, so the application is fetched from Robolectric on each use rather than held from
    // construction time.
    private val app get() = RuntimeEnvironment.getApplication()
    // The app label as the package manager reports it; every expected title and URL below is built
    // from it.
    private val appName get() = app.packageManager.getApplicationLabel(app.applicationInfo).toString()

    @Test
    fun agreementContentShowsTheUserAgreementWithAppNameAndCompany() {
        val page = Robolectric.buildActivity(
            AgreementContentActivity::class.java, AgreementContentActivity.getIntent(app, AgreementType.fuwu)
        ).setup().get()
        assertEquals("服务协议", page.findViewById<TextView>(R.id.titleText).text.toString())
        val text = page.findViewById<TextView>(R.id.agreementContent).text.toString()
        // The "%" check makes sure no format placeholder was left unfilled in the agreement text.
        assertTrue(text, text.startsWith(appName + "用户服务协议") && text.contains("示例乙方单位") && !text.contains("%"))
    }

    @Test
    fun theFiveWebPagesOpenTheirUrlsWithAppPackageChannelAndCompany() {
        val from = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Keys are the content_type values each helper's URL must carry; the values are companion
        // method references taking the starting Context.
        val gotos = mapOf<String, (Context) -> Unit>(
            "ua" to WebViewActivity.Companion::gotoUserAgreement, "pp" to WebViewActivity.Companion::gotoPrivacyPolicy,
            "sdk" to WebViewActivity.Companion::gotoSDKList, "collectInfo" to WebViewActivity.Companion::gotoUserInfoList,
            "pay_protocol" to WebViewActivity.Companion::gotoPayProtocol
        )
        for ((type, goto) in gotos) {
            // nextStartedActivity removes the intent it returns, so each loop iteration sees only
            // the start made by this goto call.
            goto(from)
            val intent = shadowOf(from).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            val url = intent.getStringExtra("url_key")!!
            // The whole query fragment must appear in this exact order, so reordering parameters
            // in the URL builder fails the test.
            assertTrue(url, url.contains("content_type=$type&app_name=$appName&pack_name=com.zdc.findlocation&channel=_huawei&companyName=样本信息工作室"))
        }
        val page = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url_key", "https://docs.example/")).setup().get()
        // The WebView is taken as the first child of the content frame, which assumes the activity
        // sets it directly as its content view.
        val settings = (page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView).settings
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode) // no http script in an https page
    }

    @Test
    fun privacyStatementFillsEveryTextAndLongPressOnTheTitleCopiesIt() {
        val page = Robolectric.buildActivity(PrivacyStatementActivity::class.java).setup().get()
        // The order matters for the index checks below: 0 is the title, 2 the description, 8 and
        // 10 the fourth and fifth content texts.
        val texts = listOf(
            R.id.privacyTitle, R.id.privacyDate, R.id.privacyDescription, R.id.privacyContentTitle2,
            R.id.privacyContentText2, R.id.privacyContentTitle3, R.id.privacyContentText3, R.id.privacyContentTitle4,
            R.id.privacyContentText4, R.id.privacyContentTitle5, R.id.privacyContentText5
        ).map { page.findViewById<TextView>(it).text.toString() }
        assertTrue(texts.toString(), texts.none { it.isBlank() || it.contains("%") })
        assertEquals(appName + "隐私政策", texts[0])
        assertTrue(texts[2].contains(appName) && texts[2].contains("演示网络工作室"))
        assertTrue(texts[8].contains("privacy@contact.example") && texts[10].contains("privacy@contact.example"))
        assertTrue(page.findViewById<TextView>(R.id.privacyTitle).performLongClick())
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy is all eleven texts in list order, each followed by a newline; for texts "a"
        // and "b" the clip would be "a\nb\n".
        assertEquals(texts.joinToString("") { it + "\n" }, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutShowsVersionNameAndIcon() {
        val page = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Compares against a fixed version name, so this line has to change with every version
        // bump.
        assertEquals("3.2", page.findViewById<TextView>(R.id.version).text.toString())
        assertEquals(appName, page.findViewById<TextView>(R.id.appName).text.toString())
        assertNotNull(page.findViewById<ImageView>(R.id.iv_icon).drawable)
    }
}
