/*
 * Tests the friend track screen and its preview. It covers points from the server drawn on the map
 * without zero points, the invite by SMS when the track is empty, and the start and end range with
 * its clamping and its date and time pickers. openTrack launches FriendTrackActivity for the
 * logged-in user as their own friend, with either the default range or a given start and end. It
 * stores the activity in track for the helpers that read the shown times. Map output is read
 * through mapIn on the activity's fragment manager, and tearDown closes all launched activities.
 */
package com.renlalio.location.activity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.huawei.hms.maps.model.LatLng
import com.renlalio.baselibrary.R as BaseR
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.support.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TrackTest {
    private val hour = 3_600_000L
    /**
     * The shown times carry only minutes, so the helpers compare against now with two minutes of
     * slack.
     */
    private val minutes = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    private lateinit var track: FriendTrackActivity

    @Before
    fun setUp() {
        StubServer.url
        logOutNow()
    }

    @After
    fun tearDown() = closeActivities()

    /**
     * range is either empty, for the default range, or a start and an end in milliseconds.
     */
    private fun openTrack(me: UserInfo2, vararg range: Long) {
        val friend = FriendTrackActivity.FriendInfo(me.user_id, "我", me.user_mobile, "深圳")
        val app = RuntimeEnvironment.getApplication()
        track = launch(FriendTrackActivity::class.java, if (range.isEmpty()) FriendTrackActivity.getIntent(app, friend)
        else FriendTrackActivity.getIntent(app, friend, range[0], range[1]))
    }

    /**
     * Parses a shown time back to milliseconds; seconds are lost, so results are whole minutes.
     */
    private fun shown(id: Int) = minutes.parse(track.findViewById<TextView>(id).text.toString())!!.time
    private fun shownRange() = shown(R.id.endTimeText) - shown(R.id.startTimeText)
    private fun endIsNow() = assertTrue(abs(shown(R.id.endTimeText) - System.currentTimeMillis()) < 120_000)

    @Test
    fun myTrackFromTheServerIsDrawnWithoutZeroPoints() {
        val me = loginAs("13707200001")
        // The 0.0, 0.0 point is uploaded on purpose and must not be drawn.
        listOf(22.50 to 113.90, 0.0 to 0.0, 22.60 to 114.10, 22.56 to 114.00).forEach { (lat, lon) ->
            StubServer.post("/location/position/upload", mapOf("user_id" to me.user_id, "latitude" to lat, "longitude" to lon, "address" to ""))
        }
        openTrack(me)
        endIsNow() // the default range: the last 24 hours
        assertEquals(24 * hour, shownRange())

        val map = mapIn(track.supportFragmentManager)
        idleUntil { map.markers.size == 2 }
        // The start and end markers go on the first and last non-zero points.
        assertEquals(listOf("起点" to LatLng(22.50, 113.90), "终点" to LatLng(22.56, 114.00)), map.markers.map { it.title to it.position })
        assertEquals(listOf(LatLng(22.50, 113.90), LatLng(22.60, 114.10), LatLng(22.56, 114.00)), map.polylines.single().points)
        // The camera centres on the middle of the points' bounds: latitudes 22.50–22.60 give
        // 22.55, and longitudes 113.90–114.10 give 114.00.
        assertEquals(22.55, map.cameraTarget.latitude, 1e-9)
        assertEquals(114.00, map.cameraTarget.longitude, 1e-9)

        track.findViewById<View>(R.id.getTrackBtn).performClick() // asked again: the old line goes
        idleUntilSettled()
        assertEquals(1, map.polylines.size)
    }

    @Test
    fun anEmptyTrackOffersAnInviteBySms() {
        openTrack(loginAs("13707200002"))
        // With no uploaded points the screen shows a dialog whose title says there is no track in
        // the range.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(BaseR.id.myDialogTitle)?.text == "当前时间段没有运动轨迹" }
        ShadowDialog.getLatestDialog().findViewById<View>(BaseR.id.myDialogConfirm).performClick()
        var sms: Intent? = null
        idleUntil { sms = shadowOf(track).nextStartedActivity; sms != null }
        assertEquals(Intent.ACTION_SENDTO, sms!!.action)
        // Confirming starts an SMS to the user's own mobile, with a body that names that mobile.
        assertEquals("smsto:13707200002", sms!!.data.toString())
        assertTrue(sms!!.getStringExtra("sms_body")!!.contains("13707200002"))
    }

    @Test
    fun rangeIsClampedAndPickedOnTheHour() {
        val me = loginAs("13707200003")
        val now = System.currentTimeMillis()
        // A start 10.5 hours ago and an end 10 hours ago leave only 30 minutes, so the start moves
        // to one hour before the end and a toast explains why.
        openTrack(me, now - 10 * hour - hour / 2, now - 10 * hour) // start less than an hour before the end
        assertEquals(hour, shownRange())
        assertEquals("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。", ShadowToast.getTextOfLatestToast())
        openTrack(me, now - 2 * hour, now + 2 * hour) // end in the future: the default instead
        assertEquals(24 * hour, shownRange())

        // Opens the field's date picker, sets the day and confirms, then sets the time picker to
        // 08:30 and confirms; the short idles let each dialog fragment appear.
        fun pick(field: Int, day: Calendar) {
            track.findViewById<View>(field).performClick()
            idleFor(10)
            (track.supportFragmentManager.fragments.filterIsInstance<DatePickerFragment>().single().dialog as DatePickerDialog)
                .apply { updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)) }
                .getButton(BUTTON_POSITIVE).performClick()
            idleFor(10)
            (track.supportFragmentManager.fragments.filterIsInstance<TimePickerFragment>().single().dialog as TimePickerDialog)
                .apply { updateTime(8, 30) }.getButton(BUTTON_POSITIVE).performClick()
            idleFor(10)
        }
        val twoDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0) }
        pick(R.id.startTimeText, twoDaysAgo)
        // The picked 08:30 is shown as 08:00, the start of the hour.
        assertEquals(minutes.format(twoDaysAgo.time), track.findViewById<TextView>(R.id.startTimeText).text.toString())
        pick(R.id.endTimeText, Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        // An end set to tomorrow is clamped to now, with its own toast.
        assertEquals("选择的结束时间必须小于等于当前时间，已自动设为当前时间。", ShadowToast.getTextOfLatestToast())
        endIsNow()
    }

    @Test
    fun previewDrawsTheSampleTrack() {
        val map = mapIn(launch(PreviewFriendTrackActivity::class.java).supportFragmentManager)
        idleUntil { map.markers.size == 2 }
        assertEquals(listOf("起点", "终点"), map.markers.map { it.title })
        // Sixteen sample points are drawn, and the camera sits at the midpoint of their extreme
        // latitudes and longitudes.
        assertEquals(16, map.polylines.single().points.size)
        assertEquals(LatLng((22.518176 + 22.524797) / 2, (113.965696 + 113.972128) / 2), map.cameraTarget)
    }
}
