/*
 * Robolectric tests of the map tab, a LocationFragment found under tag "home_tab_1" in
 * HomeActivity. They check the markers on the fake map returned by `mapIn`, the masking of the
 * location cards in the ViewPager2, the permission and settings steps of the my-location button,
 * and the time-range dialog that opens FriendTrackActivity or a pay tip. Server state is built
 * through StubServer before `openMap`, and `fragment` and `root` are only valid after `openMap`
 * has run. Activities are closed after each test.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.huawei.hms.maps.model.LatLng
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.R
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.bean.UserBean
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView
import com.renlalio.support.*
import com.wayz.location.WzLocation
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * Used to grant permissions and to reach the shadowed LocationManager for the whole
     * application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: HomeActivity
    private lateinit var fragment: LocationFragment
    private val root get() = fragment.requireView()

    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
    }

    @After
    fun tearDown() = closeActivities()

    /** Logs in [me] with one friend at 31.23,121.49 who lets me see, with the server's ad config loaded. */
    private fun loginWithFriend(me: String, friend: String) {
        loadAdConfig()
        val myId = loginAs(me).user_id
        val friendId = StubServer.register(friend).getInt("user_id")
        StubServer.post("/location/friend/add", mapOf("user_id" to myId, "mobile" to friend))
        val request = StubServer.post("/location/message/list", mapOf("user_id" to friendId, "type" to 1)).getJSONArray("data").getJSONObject(0)
        // Besides the message id, this agree also sends the requester's id as friend_id.
        StubServer.post("/location/message/agree", mapOf("user_id" to friendId, "message_id" to request.getInt("id"), "friend_id" to myId))
        // The friend's upload at 31.23,121.49 is the position the friend's marker must show.
        StubServer.post("/location/position/upload", mapOf("user_id" to friendId, "latitude" to 31.23, "longitude" to 121.49, "address" to "外滩"))
    }

    private fun openMap() {
        home = launch(HomeActivity::class.java)
        home.findViewById<View>(R.id.tabMap).performClick()
        // The tab's fragment is added asynchronously, so this waits until it exists and has a view
        // before casting it.
        idleUntil { home.supportFragmentManager.findFragmentByTag("home_tab_1")?.view != null }
        fragment = home.supportFragmentManager.findFragmentByTag("home_tab_1") as LocationFragment
    }

    @Test
    fun mapMarksMeAndFriendsWithCardsMaskedWithoutVip() {
        loginWithFriend("13707100001", "13707100002")
        openMap()
        val map = mapIn(fragment.childFragmentManager)
        // Markers are titled by mobile: one for the logged-in user, one for the friend.
        idleUntil { map.markers.size == 2 }
        assertEquals(setOf("13707100001", "13707100002"), map.markers.map { it.title }.toSet())
        assertEquals(LatLng(31.23, 121.49), map.markers.single { it.title == "13707100002" }.position)

        assertEquals(View.GONE, root.findViewById<View>(R.id.mySelfInfo).visibility)
        val cards = root.findViewById<ViewPager2>(R.id.locationViewPager2).also { assertEquals(View.VISIBLE, it.visibility) }
            .getChildAt(0) as RecyclerView
        // Calling idleFor inside the predicate gives the pager time to lay out its second page
        // between checks.
        idleUntil { idleFor(20); cards.findViewHolderForAdapterPosition(1) != null }
        val place = { i: Int -> cards.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<MosaicTextView>(R.id.currentLocation) }
        val mosaic = MosaicTextView::class.java.getDeclaredField("mosaic").apply { isAccessible = true }
        // Card 0, the user's own, is clear, and card 1, the friend's, is masked because there is
        // no VIP.
        assertEquals(listOf(false, true), listOf(mosaic.getBoolean(place(0)), mosaic.getBoolean(place(1))))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.sthInfo).visibility) // _huawei, config says so
    }

    @Test
    fun myLocationButtonAsksPermissionOffersSettingsAndMovesToTheLastFix() {
        openMap()
        val map = mapIn(fragment.childFragmentManager)
        val button = root.findViewById<View>(R.id.myLocation)
        assertEquals(View.GONE, root.findViewById<View>(R.id.sthInfo).visibility) // no ad config

        // With no permission the button first shows a framework AlertDialog; confirming it
        // requests coarse location.
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idleFor(10)
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in shadowOf(home).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Clearing the stored last fix and turning off GPS leads the next tap to a different
        // dialog.
        SPUtil.getInstance().putString("last_location_k", null) // nothing stored (a fix of an earlier test may be)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        button.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idleFor(10)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).nextStartedActivityForResult.intent.action)

        // Once a last fix is stored, the button moves the camera straight to it.
        LocationFragment.updateLastLocation(WzLocation(30.5, 120.5, "西湖", "杭州"))
        button.performClick()
        assertEquals(LatLng(30.5, 120.5), map.cameraTarget)
    }

    @Test
    fun aFriendWithAnEmptyRemarkGetsAMarkerWithAnEmptyLabel() {
        openMap()
        val map = mapIn(fragment.childFragmentManager)
        // With nobody logged in there is one marker, for the user's own entry.
        idleUntil { map.markers.size == 1 }
        // A friend bean with no name or remark, listed second, must still get a marker whose title
        // is empty.
        HomeViewModel.userDataModel.value = listOf(HomeViewModel.myselfUserBean, UserBean().apply { place_str = "某地" })
        idleUntil { map.markers.size == 2 }
        assertEquals("", map.markers[1].title)
    }

    @Test
    fun calendarWithNobodyLoggedInActsOnTheOwnCard() {
        openMap()
        // With no user there is only the own card, so the calendar query below acts on it and
        // needs no VIP.
        idleUntil { fragment.locationPagerAdapter2.itemCount == 1 }
        root.findViewById<View>(R.id.rili).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.query).performClick()
        assertEquals(FriendTrackActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun timeRangeOpensMyTrackWithTheChosenRangeButAFriendsNeedsVip() {
        loginWithFriend("13707100003", "13707100004")
        openMap()
        idleUntil { fragment.locationPagerAdapter2.itemCount == 2 }
        val rili = root.findViewById<View>(R.id.rili)

        rili.performClick() // on my own card
        val range = ShadowDialog.getLatestDialog()
        // The start date field opens a DatePickerFragment in the map fragment's child manager,
        // found below as the only instance.
        range.findViewById<View>(R.id.startDate).performClick()
        idleFor(10)
        (fragment.childFragmentManager.fragments.filterIsInstance<DatePickerFragment>().single().dialog as DatePickerDialog)
            .apply { updateDate(2024, 0, 15) }.getButton(BUTTON_POSITIVE).performClick()
        idleFor(10)
        range.findViewById<View>(R.id.query).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, intent.component?.className)
        // The start time extra is read back through a local Calendar to check the chosen date.
        val start = Calendar.getInstance().apply { timeInMillis = intent.getLongExtra("start_time_k", 0) }
        assertEquals(listOf(2024, 0, 15), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH).map { start.get(it) })
        // With no end chosen, the end time extra is expected to be within a minute of now.
        assertTrue(System.currentTimeMillis() - intent.getLongExtra("end_time_k", 0) < 60_000)

        // Moves to the friend's card without animation so the calendar acts on it right away.
        root.findViewById<ViewPager2>(R.id.locationViewPager2).setCurrentItem(1, false)
        rili.performClick() // on the friend's card, without VIP
        (ShadowDialog.getLatestDialog() as PayTipDialog).findViewById<View>(R.id.payTipConfirm).performClick()
        assertEquals(OpenMemberActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
