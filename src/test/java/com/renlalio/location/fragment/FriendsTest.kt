/*
 * Robolectric tests of the friends list on HomeActivity, run against StubServer. Each test first
 * builds users, friendships and positions by posting to the server directly, then logs in and
 * opens the activity, because the list is loaded during activity setup. Assertions read the
 * RecyclerView rows, dialogs and toasts, and query the server again to check what was stored. The
 * helpers share one `home` field, so `openHome` must run before any of `list`, `swipe`, `row` or
 * `pull`.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.view.MosaicTextView
import com.renlalio.support.*
import com.wayz.location.MapsInitializer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    private lateinit var home: HomeActivity
    private val list get() = home.findViewById<RecyclerView>(R.id.friendRecyclerView)
    private val swipe get() = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

    @Before
    fun setUp() {
        // Reads StubServer.url before any other server call in the test and discards the value.
        StubServer.url
        logOutNow()
        // The list model is held on HomeViewModel itself rather than on an activity, so it
        // outlives each test; emptying it keeps rows from an earlier test out of this one.
        HomeViewModel.userDataModel.value = emptyList()
        loadAdConfig()
    }

    /** host asks guest to be friends through the server, guest agrees. */
    private fun befriend(host: Int, guest: Int, guestMobile: String) {
        StubServer.post("/location/friend/add", mapOf("user_id" to host, "mobile" to guestMobile))
        // Takes the first type 1 message in the guest's list and agrees to it by its id, which
        // completes the friendship on the server.
        val request = StubServer.post("/location/message/list", mapOf("user_id" to guest, "type" to 1)).getJSONArray("data").getJSONObject(0)
        StubServer.post("/location/message/agree", mapOf("user_id" to guest, "message_id" to request.getInt("id")))
    }

    /**
     * Returns the server's raw friend array for a user, so stored state can be checked apart from
     * what the UI shows.
     */
    private fun friendOf(user: Int) = StubServer.post("/location/friend/list", mapOf("user_id" to user)).getJSONArray("data")

    private fun openHome(rows: Int) {
        // setup() drives the activity through create, start and resume, which starts the friend
        // list load.
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idleUntilSettled()
        // The expected count covers friends only; the logged-in user is kept in
        // HomeViewModel.myselfUserBean, not in the list.
        assertEquals(rows, list.adapter!!.itemCount)
        // A settled load must also have stopped the refresh spinner.
        assertFalse(swipe.isRefreshing)
    }

    private fun row(i: Int) = list.rows()[i]
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Reads MosaicTextView's private `mosaic` flag by reflection on the row's address view; true
     * means the address is drawn masked.
     */
    private fun masked(row: View) = MosaicTextView::class.java.getDeclaredField("mosaic")
        .apply { isAccessible = true }.getBoolean(row.findViewById(R.id.lastAddress))
    /**
     * Calls SwipeRefreshLayout's private listener directly, because setting isRefreshing alone
     * never fires onRefresh; this stands in for a pull gesture.
     */
    private fun pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun listShowsFriendsMaskedPastTheFirstAndRefreshes() {
        val a = userId("13601000001"); val b = userId("13601000002"); val c = userId("13601000003")
        // User a is host in the first friendship and guest in the second, so its list must include
        // friends from both sides.
        befriend(a, b, "13601000002"); befriend(c, a, "13601000001")
        // Only b uploads a position, so only the first row has a real address to show.
        StubServer.post("/location/position/upload", mapOf("user_id" to b, "latitude" to 39.9, "longitude" to 116.4, "address" to "北京市东城区"))
        loginAs("13601000001")
        openHome(2)
        assertEquals(a, HomeViewModel.myselfUserBean.user_id) // kept apart, not listed
        // The icon is expected to carry the leading "136" of the row's name.
        assertEquals(listOf("13601000002", "北京市东城区", "136"), listOf(R.id.friendItemName, R.id.lastAddress, R.id.friendItemIcon).map { row(0).text(it) })
        assertFalse(masked(row(0)))
        assertEquals("13601000003", row(1).text(R.id.friendItemName))
        assertTrue(masked(row(1)))
        row(1).click(R.id.menuGroup)
        // Tapping the menu on the masked second row must leave its menu items hidden.
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.menuGroupItem).visibility)

        // own row: the permission page asks for location; then my fix shows with its time
        val switcher = home.findViewById<ViewSwitcher>(R.id.notPermissionSwitcher)
        // Without the location permission the switcher shows the permission page; tapping it
        // requests coarse location while the page stays shown.
        switcher.currentView.performClick()
        assertEquals(R.id.notPermission, switcher.currentView.id)
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
        shadowOf(home.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        MapsInitializer.updatePrivacyAgree(home, true)
        // Creating LocationUpdateService is what picks up the simulated fix below and pushes it
        // into HomeViewModel.myselfUserBean.
        Robolectric.buildService(LocationUpdateService::class.java).create()
        // Taken before the fix is simulated, so the displayed minute can be checked against this
        // time or the current time. For example, a fix at 12:00:59.9 shown at 12:01:00.1 passes
        // with either "12:00" or "12:01".
        val fixedAt = System.currentTimeMillis()
        shadowOf(home.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2; longitude = 121.5 })
        idleFor(100)
        assertNotEquals(R.id.notPermission, switcher.currentView.id)
        assertEquals("31.2", HomeViewModel.myselfUserBean.latitude)
        assertEquals("未知", home.findViewById<TextView>(R.id.lastAddress).text.toString()) // no geocoder here
        // The expected minute is formatted in Asia/Shanghai time, whatever the test machine's time
        // zone.
        val chinaTime = SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        assertTrue(home.findViewById<TextView>(R.id.myItemDate).text.toString() in listOf(fixedAt, System.currentTimeMillis()).map(chinaTime::format))

        // A fourth user befriends a after the list has loaded, so only the pull below can bring
        // the third row in.
        befriend(userId("13601000004"), a, "13601000001")
        pull()
        idleUntil { list.adapter!!.itemCount == 3 }
        UserInfo2.logOut() // no user: list cleared, a pull stops at once
        idleUntil { list.adapter!!.itemCount == 0 }
        // Turned on first, so the assertion below proves that the pull with no user switched it
        // off.
        swipe.isRefreshing = true
        pull()
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun deleteAsksThenRemovesOnlyOnSuccess() {
        val a = userId("13602000001"); val b = userId("13602000002"); val c = userId("13602000003")
        befriend(a, b, "13602000002"); befriend(a, c, "13602000003")
        loginAs("13602000001")
        openHome(2)
        // Tapping delete only opens a confirmation; the server still holds both friendships until
        // the positive button is pressed.
        row(0).click(R.id.deleteFriends)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("删除后,双方将不再是好友,双方位置将不再共享", shadowOf(ask).message.toString())
        assertEquals(2, friendOf(a).length())
        // Confirming deletes on the server, shows a success toast and drops only that row, leaving
        // c.
        ask.getButton(BUTTON_POSITIVE).performClick()
        idleUntilSettled()
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertEquals(c, friendOf(a).getJSONObject(0).getInt("user_id"))
        assertEquals(listOf("13602000003"), list.rows().map { it.text(R.id.friendItemName) })

        // Removes the friendship from c's side, so the row is still shown while the server no
        // longer holds it.
        StubServer.post("/location/friend/delete", mapOf("user_id" to c, "friend_id" to a)) // gone elsewhere
        row(0).click(R.id.deleteFriends)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idleUntilSettled()
        assertEquals("对方不是您的好友", ShadowToast.getTextOfLatestToast())
        // The server's refusal is shown as a toast and the stale row stays in the list.
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun remarkAndLetSeeAreStoredAndShown() {
        val a = userId("13603000001"); val b = userId("13603000002")
        // Because a is the guest, a's remark for b is stored in the guest_remark_host field.
        befriend(b, a, "13603000001") // a is the guest here
        StubServer.post("/location/position/upload", mapOf("user_id" to a, "latitude" to 22.5, "longitude" to 113.9, "address" to "深圳湾公园"))
        loginAs("13603000001")
        openHome(1)
        row(0).click(R.id.remarks)
        val dialog = ShadowDialog.getLatestDialog()
        for (remark in listOf("  ", "老王")) { // blank is refused and keeps the dialog
            dialog.findViewById<EditText>(R.id.inputRemark).setText(remark)
            dialog.findViewById<View>(R.id.tv_sure).performClick()
            // A blank remark is refused and keeps the dialog open; "老王" is accepted and closes it.
            assertEquals(remark.isBlank(), dialog.isShowing)
        }
        // Checked before idling, while the toast from the blank attempt is still the latest one.
        assertEquals("请输入新昵称", ShadowToast.getTextOfLatestToast())
        idleUntilSettled()
        assertEquals("老王", row(0).text(R.id.friendItemName))
        assertEquals("老王", friendOf(a).getJSONObject(0).getString("guest_remark_host"))

        // let / not let see: stored, the row flips, and b gets my position only when let
        for ((text, place) in listOf("不让ta看" to "深圳湾公园", "让ta看" to "未知", "不让ta看" to "深圳湾公园")) {
            assertEquals(text, row(0).text(R.id.seeSetText))
            assertEquals(place, friendOf(b).getJSONObject(0).getString("place_str"))
            assertEquals(if (text == "让ta看") 2 else 1, friendOf(a).getJSONObject(0).getInt("host_look_guest"))
            row(0).click(R.id.seeSet)
            idleUntilSettled()
            assertEquals("设置成功", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun trackButtonOpensTheTrackOnlyWithVip() {
        val a = userId("13605000001")
        befriend(a, userId("13605000002"), "13605000002")
        loginAs("13605000001")
        openHome(1)
        row(0).click(R.id.friendTrack)
        // Without VIP the track button opens the pay tip dialog and starts nothing.
        assertEquals("好友位置已锁定，开通VIP即可查看好友的位置和轨迹", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.payTipContent).text.toString())
        assertNull(shadowOf(home).nextStartedActivity)
        // The test endpoint grants 30 paid days, and logging in again reloads the user with that
        // state.
        StubServer.post("/test/markPaid", mapOf("user_id" to a, "days" to 30))
        loginAs("13605000001")
        idleUntilSettled()
        row(0).click(R.id.friendTrack)
        val started = shadowOf(home).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, started.component?.className)
        // The started FriendTrackActivity must carry the friend's mobile somewhere in its extras.
        assertTrue(started.extras!!.toString().contains("13605000002"))
    }
}
