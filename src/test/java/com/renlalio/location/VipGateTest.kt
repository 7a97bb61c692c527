package com.renlalio.location

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.PhoneLoginActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.dialog.EnterAppPayDialogUtil
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView
import com.renlalio.support.StubServer
import com.renlalio.support.idleUntil
import com.renlalio.support.loadAdConfig
import com.renlalio.support.logOutNow
import com.renlalio.support.loginAs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VipGateTest {
    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
    }

    /**
     * A bare Activity host, so any started activity or dialog comes only from the call under test.
     */
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The shadow hands each started intent out once, so this returns only starts made since the
     * previous call, or null when there were none.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className

    /**
     * Null when no dialog was shown or the latest one is already closed, so a stale prompt does
     * not count.
     */
    private fun shownTip() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.payTipContent)?.text

    /** Whether the friends list masks a friend's address (the second row). */
    private fun secondRowMasked(): Boolean {
        // Builds two rows with the same address and binds position 1, the second row the doc
        // comment refers to.
        val adapter = FriendAdapter(List(2) { UserBean().apply { place_str = "北京市东城区" } })
        val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.bindViewHolder(holder, 1)
        // The masking state is held in MosaicTextView's private mosaic field, so it is read by
        // reflection from the bound lastAddress view.
        return MosaicTextView::class.java.getDeclaredField("mosaic").apply { isAccessible = true }
            .getBoolean(holder.getView(R.id.lastAddress))
    }

    @Test
    fun withoutAUserAVipFeatureAsksForLogin() {
        val page = host()
        var ran = false
        // With no user logged in, the block must not run and the login screen is started instead.
        page.vipFun { ran = true }
        assertFalse(ran)
        assertEquals(PhoneLoginActivity::class.java.name, page.started())
    }

    @Test
    fun aNonVipGetsThePayPromptAndMaskedAddressesUntilPaid() {
        assertTrue(UserInfo2.isCanUseVip()) // no ad config stored yet: the free-use switch counts as on
        loadAdConfig()
        val user = loginAs("13100200002")
        val page = host()
        var ran = 0
        // Counts runs of the block; it stays 0 while the user cannot use VIP features.
        page.vipFun { ran++ }
        assertEquals(0, ran)
        assertEquals(PayTipDialog.PayTipType.location.text, shownTip())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.payTipConfirm).performClick()
        assertEquals(OpenMemberActivity::class.java.name, page.started())

        val friend = UserBean().apply { user_id = 987001; user_mobile = "13100200098"; place_str = "北京" }
        page.toSeeFriendTrack(friend)
        assertEquals(PayTipDialog.PayTipType.suoding.text, shownTip())
        // While the lock prompt is showing, no track screen is started for another user's entry.
        assertNull(page.started())
        // The user's own entry opens the track screen even without VIP.
        page.toSeeFriendTrack(HomeViewModel.myselfUserBean)
        assertEquals(FriendTrackActivity::class.java.name, page.started())
        assertTrue(secondRowMasked())

        StubServer.post("/test/markPaid", mapOf("user_id" to user.user_id, "days" to 30))
        UserInfo2.visitorLogin()
        idleUntil { UserInfo2.isVip() }
        page.vipFun { ran++ }
        assertEquals(1, ran)
        page.toSeeFriendTrack(friend)
        assertEquals(FriendTrackActivity::class.java.name, page.started())
        assertFalse(secondRowMasked())
        val tip = PayTipDialog(page, PayTipDialog.PayTipType.leave)
        // For a VIP user this call does not show the dialog, which is what isShowing confirms.
        tip.doNotVipShowDialog { }
        assertFalse(tip.isShowing)
    }

    @Test
    fun enteringHomeOffersVipToALoggedInUserWhoCannotUseIt() {
        // once per process: earlier tests in this JVM may have entered home already
        EnterAppPayDialogUtil::class.java.getDeclaredField("homeSeen").apply { isAccessible = true }
            .setBoolean(null, false)
        // The ad config is loaded before login, because whether the user can use VIP depends on
        // its free-use switch.
        loadAdConfig()
        loginAs("13100200003")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // single() also checks that exactly one pay prompt was shown on entering home.
        val tip = ShadowDialog.getShownDialogs().filterIsInstance<PayTipDialog>().single()
        assertTrue(tip.isShowing)
        assertEquals(PayTipDialog.PayTipType.suoding.text, tip.findViewById<TextView>(R.id.payTipContent).text)
        tip.findViewById<View>(R.id.payTipConfirm).performClick()
        assertEquals(OpenMemberActivity::class.java.name, home.started())
    }
}
