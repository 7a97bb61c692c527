/*
 * Checks the 我的 tab of HomeActivity and the screens it leads to. These cover the head and VIP line
 * with and without a user, the trial and paid expiry texts, logout, sharing, the six menu entries,
 * account logoff and the permission settings. openMe builds the home activity into the shared
 * controller field, opens the tab and drains the activities started so far, so that next()
 * afterwards returns only what a tap starts. Users are created with loginAs and changed through
 * StubServer test endpoints, and the UI is read after the app refreshes from the server.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.*
import android.provider.Settings
import android.view.*
import android.widget.*
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.R
import com.renlalio.support.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MyPageTest {
    /**
     * Set by openMe and read by next(); a test must call openMe before it calls next().
     */
    private lateinit var home: ActivityController<HomeActivity>

    @Before
    fun reset() {
        StubServer.url
        logOutNow()
    }

    @After
    fun out() = logOutNow()

    /** HomeActivity on its 我的 tab; returns MyFragment's view. */
    private fun openMe(): View {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().findViewById<View>(R.id.tabMy).performClick()
        idleFor(100)
        // Drains every activity start queued during setup and the tab switch, so the first next()
        // after a tap sees that tap's start.
        while (next() != null) Unit
        // The my-page fragment is found under the tag home_tab_4; requireView fails if the
        // fragment has no view yet.
        return home.get().supportFragmentManager.findFragmentByTag("home_tab_4")!!.requireView()
    }

    private fun next(): Intent? = shadowOf(home.get()).nextStartedActivity
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * Taps the positive button of the newest alert dialog, then gives the app 100 ms to act on it.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick().also { idleFor(100) }
    /**
     * Collects the text of every TextView under v, depth first in child order; other views add
     * nothing.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun withoutAUserTheHeadOpensTheLogin() {
        val me = openMe()
        // When logged out, the head shows the login prompt and the VIP line shows the VIP offer.
        assertEquals("点击登录" to "开通vip,解锁黑科技", me.text(R.id.userName) to me.text(R.id.vipValidity))
        me.tap(R.id.logOut)
        // Without a user, logout only shows a toast and asks for no confirmation.
        assertEquals("您还未登录", ShadowToast.getTextOfLatestToast())
        me.tap(R.id.myHead)
        assertEquals(PhoneLoginActivity::class.java.name, next()?.component?.className)
    }

    @Test
    fun aUserSeesMobileIdAndVipValidity() {
        val user = loginAs("13405000011")
        val me = openMe()
        assertEquals("13405000011" to "开通vip,解锁黑科技", me.text(R.id.userName) to me.text(R.id.vipValidity))
        me.findViewById<View>(R.id.myHead).performLongClick()
        // A long press on the head shows the user's id in a toast.
        assertEquals("ID:${user.user_id}", ShadowToast.getTextOfLatestToast())
        PagerEnum.tryTrial { ok, _ -> assertTrue(ok) }
        // Pausing and resuming makes the page read the user again, so the trial's end appears.
        home.pause().resume()
        assertEquals(SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(PagerEnum.trialExpireTime()), me.text(R.id.vipValidity))
        // For 30 paid days the line shows the first ten characters of the server's user_vipExpire;
        // for 3650 days it shows the fixed permanent-member text instead.
        for ((days, shown) in listOf(30 to null, 3650 to "永久会员")) {
            StubServer.post("/test/markPaid", mapOf("user_id" to user.user_id, "days" to days))
            UserInfo2.visitorLogin() // the app's refresh from vipInfo
            val expiry = StubServer.post("/location/charge/vipInfo", mapOf("user_id" to user.user_id)).getString("user_vipExpire")
            idleUntil { me.text(R.id.vipValidity) == (shown ?: expiry.substring(0, 10)) }
        }
    }

    @Test
    fun logoutAsksThenClearsTheUser() {
        loginAs("13405000012")
        val me = openMe()
        me.tap(R.id.logOut)
        assertEquals("确定要退出登录吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNotNull(UserInfo2.getUserInfo())
        confirm()
        assertNull(UserInfo2.getUserInfo())
        // After logout the stored user record is an empty string rather than being removed.
        assertEquals("", SPUtil.getInstance().getString("user_info_data"))
        assertEquals("点击登录", me.text(R.id.userName))
    }

    @Test
    fun shareAsksTheServerForTheLinkAndOpensAChooser() {
        val user = loginAs("13405000013")
        openMe().tap(R.id.shareFriend)
        var chooser: Intent? = null
        // Keeps the first started activity found; it must be a chooser whose inner intent carries
        // the share text.
        idleUntil { next()?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The share text holds the user's mobile and an invite path that ends in the user's id.
        assertTrue(text, text.contains("13405000013") && text.contains("/com.zdc.findlocation?inviter=${user.user_id}"))
    }

    @Test
    fun theSixEntriesOpenTheirScreensAndQaAndTutorialsShowTheirTexts() {
        val me = openMe()
        val opened = listOf(R.id.question, R.id.feedback, R.id.aboutUs, R.id.myMessage, R.id.useTutorial, R.id.permission)
            .map { me.tap(it); next()!! }
        assertEquals(
            listOf(QuestionActivity::class, FeedbackActivity::class, AppInfoActivity::class, AccountManagerActivity::class,
                UseTutorialsActivity::class, SetPermissionActivity::class).map { it.java.name },
            opened.map { it.component?.className })
        // Each screen is built with the exact intent its entry started, then its whole text tree
        // is searched.
        val qa = texts(Robolectric.buildActivity(QuestionActivity::class.java, opened[0]).setup().get().window.decorView)
        assertTrue(qa.toString(), qa.contains("如何添加好友？"))
        val steps = texts(Robolectric.buildActivity(UseTutorialsActivity::class.java, opened[4]).setup().get().window.decorView)
        assertTrue(steps.toString(), steps.contains("第一步：登录"))
    }

    @Test
    fun accountManagementShowsTheMobileAndLogsOffThroughTheServer() {
        val user = loginAs("13405000014")
        val page = Robolectric.buildActivity(AccountManagerActivity::class.java).setup().get()
        assertEquals("13405000014", page.window.decorView.text(R.id.accountMobile))
        page.window.decorView.tap(R.id.accountLogoff)
        confirm()
        idleUntil { page.isFinishing }
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast())
        assertNull(UserInfo2.getUserInfo())
        // After logoff the server no longer knows the user, so vipInfo answers with code 404.
        assertEquals(404, StubServer.post("/location/charge/vipInfo", mapOf("user_id" to user.user_id)).getInt("code"))
    }

    @Test
    fun permissionSettingsShowTheGrantsAndLeadToTheSystemSettings() {
        val controller = Robolectric.buildActivity(SetPermissionActivity::class.java).setup()
        val page = controller.get().window.decorView
        assertEquals("未开启" to "未开启", page.text(R.id.permissionLocationState) to page.text(R.id.permissionContactsState))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The page reads the grant states when it resumes, so pause and resume show the new
        // location grant while contacts stays off.
        controller.pause().resume()
        assertEquals("已开启" to "未开启", page.text(R.id.permissionLocationState) to page.text(R.id.permissionContactsState))
        page.tap(R.id.permissionToSettings)
        val settings = shadowOf(controller.get()).nextStartedActivity
        // The settings button opens the app's own details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.zdc.findlocation", settings.action to settings.dataString)
    }
}
