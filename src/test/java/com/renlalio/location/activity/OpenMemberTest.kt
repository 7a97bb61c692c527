/*
 * Exercises the membership purchase screen. It covers the plan list from the server and its
 * fallback, the plan and payment choices, order creation for each payment method, the WeChat
 * payment answer, the back-press discount and pay tip, and the one-time trial. open() builds the
 * screen and records its controller so that closePages destroys it after the test. The WeChat pay
 * type in OpenMemberViewModel and WXPayEntryActivity.wechatPayResult are shared across tests, so
 * tests reset or wait for them instead of assuming a fresh value. Server effects are read from
 * counts of successful requests in StubServer's log, taken before and after an action.
 */
package com.renlalio.location.activity

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.OpenMemberViewModel
import com.renlalio.support.StubServer
import com.renlalio.support.idleUntil
import com.renlalio.support.loadAdConfig
import com.renlalio.support.logOutNow
import com.renlalio.support.loginAs
import com.tencent.mm.opensdk.modelpay.PayResp
import com.zdc.findlocation.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OpenMemberTest {
    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
    }

    /**
     * Holds every controller that open() creates, for closePages to destroy.
     */
    private val pages = mutableListOf<ActivityController<*>>()

    /** Pages left open would keep observing the shared wechatPayResult in later tests. */
    @After
    fun closePages() = pages.forEach { it.destroy() }

    private fun open() = Robolectric.buildActivity(OpenMemberActivity::class.java).setup().also { pages.add(it) }

    /** Waits for n plan rows, lays them out and returns "describe now old" of each. */
    private fun OpenMemberActivity.plans(n: Int): List<String> {
        val list = findViewById<RecyclerView>(R.id.vipListView)
        idleUntil { list.adapter!!.itemCount == n }
        // Measures and lays out the list at a fixed 4000×800 pixels so the RecyclerView creates a
        // child view for each visible row; any row that falls below 800 pixels would be missing
        // from childCount.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 4000, 800)
        return (0 until list.childCount).map { i ->
            listOf(R.id.des, R.id.now, R.id.old).joinToString(" ") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
    }

    /**
     * Counts only the requests the stub answered with 200, matched on a path fragment.
     */
    private fun serverCount(path: String) = StubServer.log().count { it.contains("$path 200") }

    @Test
    fun plansFromTheServerWithPerDayPricesAndTheChoices() {
        loginAs("13100100001")
        // The pay type is shared between tests; clearing it lets the wait below see the value that
        // this screen's request sets.
        OpenMemberViewModel.weChatPayType.value = null
        val page = open().get()
        // The per-day figures equal the old price divided by the plan's days, rounded to cents:
        // 58.0/365 ≈ 0.159 → 0.16, 38.0/90 ≈ 0.422 → 0.42, 18.0/30 = 0.6.
        assertEquals(listOf("终身 ￥0.01/天 ￥78.0", "12个月 ￥0.16/天 ￥58.0", "3个月 ￥0.42/天 ￥38.0", "1个月 ￥0.6/天 ￥18.0"), page.plans(4))
        val list = page.findViewById<RecyclerView>(R.id.vipListView)
        // Selecting row 1 clears the selection from row 0, which starts out selected.
        list.getChildAt(1).performClick()
        assertTrue(list.getChildAt(1).isSelected)
        assertFalse(list.getChildAt(0).isSelected)
        val wechat = page.findViewById<View>(R.id.wechat)
        val alipay = page.findViewById<View>(R.id.alipay)
        // Alipay is the payment method selected by default.
        assertTrue(alipay.isSelected)
        wechat.performClick()
        assertTrue(wechat.isSelected && !alipay.isSelected)
        // the server's switch (app) arrives; "not" hides WeChat and falls back to Alipay
        idleUntil { OpenMemberViewModel.weChatPayType.value == OpenMemberViewModel.WeChatType.app }
        OpenMemberViewModel.initWechatType(1)
        assertEquals(View.GONE, wechat.visibility)
        assertTrue(alipay.isSelected && !wechat.isSelected)
    }

    @Test
    fun aFailedPlanListKeepsTheDefaultPlan() {
        val saved = System.getProperty("location.server")
        try {
            // ServerSocket(0) takes a free port and closes it straight away, so an address on that
            // port has nothing listening.
            System.setProperty("location.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
            val page = open().get()
            val loading = ShadowDialog.getLatestDialog()
            idleUntil { !loading.isShowing }
            // Once the loading dialog closes, only the single built-in lifetime plan is listed.
            assertEquals(listOf("终身 ￥0.01/天 ￥78.0"), page.plans(1))
        } finally {
            // Puts the saved address back for the tests that follow.
            System.setProperty("location.server", saved)
        }
    }

    @Test
    fun payMakesUnpaidOrdersAndSaysWhatIsMissing() {
        val user = loginAs("13100100003")
        OpenMemberViewModel.weChatPayType.value = null
        val controller = open()
        val page = controller.get()
        page.plans(4)
        idleUntil { OpenMemberViewModel.weChatPayType.value != null }
        // Counted before paying, so each wait below looks for exactly the request this tap makes.
        val ali = serverCount("aliPaymentAndroid")
        val vip = serverCount("vipInfo")
        page.findViewById<View>(R.id.toPay).performClick()
        // Without Alipay installed the screen shows a toast, yet the order is still created on the
        // server.
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast())
        idleUntil { serverCount("aliPaymentAndroid") == ali + 1 }
        idleUntil { serverCount("vipInfo") > vip } // the Alipay SDK's answer refreshes the user

        val wx = serverCount("weixinPaymentAndroid")
        page.findViewById<View>(R.id.wechat).performClick()
        page.findViewById<View>(R.id.toPay).performClick()
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        // WeChat behaves the same way: the toast, then one order request.
        idleUntil { serverCount("weixinPaymentAndroid") == wx + 1 }

        // the switch says lakala: the chosen plan's cashier page opens, and back on the page the order is unpaid
        OpenMemberViewModel.initWechatType(2)
        // Row 1 is the 12-month plan, priced at 58.0, so the cashier link carries amount 58.00.
        page.findViewById<RecyclerView>(R.id.vipListView).getChildAt(1).performClick()
        page.findViewById<View>(R.id.toPay).performClick()
        idleUntil { shadowOf(page).peekNextStartedActivity() != null }
        // The started intent's URI is decoded twice so the order number and amount can be matched
        // as plain text.
        val cashier = Uri.decode(Uri.decode(shadowOf(page).nextStartedActivity.toUri(0)))
        assertTrue(cashier, cashier.contains("pay.example/lakala/cashier?order_no=年度会员_3_${user.user_id}_") && cashier.contains("amount=58.00"))
        // Returning to the screen makes it check the order, which the server reports as unpaid;
        // the user's VIP level stays 0.
        controller.pause().resume()
        idleUntil { ShadowToast.getTextOfLatestToast() == "订单未支付" }
        val info = StubServer.post("/location/charge/vipInfo", mapOf("user_id" to user.user_id, "mobile" to user.user_mobile))
        assertEquals(0, info.getInt("user_vipLevel"))
    }

    @Test
    fun aPaidWechatAnswerShowsSuccessAndRefreshesTheUser() {
        val user = loginAs("13100100004")
        val page = open().get()
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // The entry activity finishes as soon as it is set up; the test then feeds it answers
        // directly through onResp.
        assertTrue(entry.isFinishing)
        // −2 is the SDK's user-cancel code; it must not open the success dialog, which is found by
        // its ok button.
        entry.onResp(PayResp().apply { errCode = -2 })
        assertNull(ShadowDialog.getShownDialogs().find { it.findViewById<View>(R.id.ok) != null })
        StubServer.post("/test/markPaid", mapOf("user_id" to user.user_id, "days" to 30))
        // Because the account is marked paid first, a success answer refreshes the user into a VIP
        // and shows the success dialog.
        entry.onResp(PayResp().apply { errCode = 0 })
        idleUntil { UserInfo2.isVip() }
        val success = ShadowDialog.getLatestDialog()
        assertTrue(success.isShowing)
        assertEquals(false, WXPayEntryActivity.wechatPayResult.value)
        success.findViewById<View>(R.id.ok).performClick()
        // The dialog's ok button also closes the membership screen.
        assertTrue(page.isFinishing)
    }

    @Test
    fun backOffersTheDiscountOnceWithItsCountdownAndLowerPrices() {
        loginAs("13100100005")
        val page = open().get()
        page.plans(4)
        // The first back press shows the discount dialog instead of closing the screen.
        page.findViewById<View>(R.id.goBack).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && !page.isFinishing)
        idleUntil { dialog.findViewById<TextView>(R.id.discountMinute).text.isNotEmpty() }
        val left = "${dialog.findViewById<TextView>(R.id.discountMinute).text}:${dialog.findViewById<TextView>(R.id.discountSecond).text}"
        // Either value is accepted because one second may tick by before the text is read.
        assertTrue(left, left == "03:00" || left == "02:59")
        // The lifetime plan drops from 78.0 to 74.1, which is 95% of the old price.
        assertEquals("终身 ￥0.01/天 ￥74.1", page.plans(4)[0])
        // Closing the discount dialog leaves the screen.
        dialog.findViewById<View>(R.id.closeDialog).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun afterTheDiscountBackShowsTheSheetOrWithTheAlertSwitchThePayTip() {
        loginAs("13100100006")
        // Stores a time four minutes in the past under the discount key, which is longer than the
        // three-minute countdown, so back now shows the sheet instead of the discount.
        SPUtil.getInstance().putLong("discount_s_t_k", System.currentTimeMillis() - 4 * 60_000)
        val sheetPage = open().get()
        sheetPage.findViewById<View>(R.id.goBack).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel_action).performClick()
        assertTrue(sheetPage.isFinishing)

        // With the ad config loaded, back shows the pay tip instead of the sheet.
        loadAdConfig()
        val tipPage = open().get()
        // The lifetime price is back to 78.0 because the discount has run out.
        assertEquals("终身 ￥0.01/天 ￥78.0", tipPage.plans(4)[0])
        tipPage.findViewById<View>(R.id.goBack).performClick()
        val tip = ShadowDialog.getLatestDialog()
        assertEquals(PayTipDialog.PayTipType.leave.text, tip.findViewById<TextView>(R.id.payTipContent).text)
        assertFalse(tipPage.isFinishing)
        // Cancelling the tip keeps the screen open; the second back press then closes it without
        // another tip.
        tip.findViewById<View>(R.id.payTipCancel).performClick()
        idleUntil { !tip.isShowing }
        tipPage.findViewById<View>(R.id.goBack).performClick()
        assertTrue(tipPage.isFinishing)
    }

    @Test
    fun trialOncePerUserThenHomeWithVipRightsAndItsEndOnTheMePage() {
        loadAdConfig()
        loginAs("13100100007")
        // Before the trial the user is not a VIP and cannot use VIP features.
        assertFalse(UserInfo2.isCanUseVip())
        val page = open().get()
        val tryUse = page.findViewById<View>(R.id.tryUse)
        assertEquals(View.VISIBLE, tryUse.visibility)
        tryUse.performClick()
        // Starting the trial opens the home screen.
        val home = shadowOf(page).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        val end = PagerEnum.trialExpireTime()
        // The trial ends 30 minutes from now, with 5 seconds of slack for the time the steps take.
        assertTrue(Math.abs(end - System.currentTimeMillis() - 30 * 60_000) < 5_000)
        assertTrue(UserInfo2.isCanUseVip() && !UserInfo2.isVip())

        var answer: Pair<Boolean, String>? = null
        PagerEnum.tryTrial { ok, msg -> answer = ok to msg }
        // A second request is refused and leaves the end time unchanged.
        assertEquals(false to "每个用户只能申请试用一次", answer)
        assertEquals(end, PagerEnum.trialExpireTime())

        // The home screen is built with the intent the trial started, and it greets the user with
        // the trial toast.
        val homePage = Robolectric.buildActivity(HomeActivity::class.java, home).setup().also { pages.add(it) }.get()
        assertEquals("试用已开启", ShadowToast.getTextOfLatestToast())
        homePage.findViewById<View>(R.id.tabMy).performClick()
        idleUntil { homePage.findViewById<TextView>(R.id.vipValidity) != null }
        // The my-page VIP line shows the trial's end in MM-dd HH:mm:ss.
        assertEquals(SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(end), homePage.findViewById<TextView>(R.id.vipValidity).text)

        UserInfo2.logOut()
        PagerEnum.tryTrial { ok, msg -> answer = ok to msg }
        // Once logged out, a trial request asks for login and VIP use is off again.
        assertEquals(false to "请先登录", answer)
        assertFalse(UserInfo2.isCanUseVip())
    }
}
