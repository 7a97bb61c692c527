/*
 * Shows a friend's location track for a chosen time range on a Huawei map. The friend record
 * arrives as JSON in the launch intent, and the range either comes from the intent extras or
 * defaults to the last 24 hours. A query through the track view model filters the returned points,
 * centers the camera on them and draws start and end markers joined by a line. Date and time
 * pickers reset the range through property setters that clamp the values. The query waits for the
 * map to load, then reruns each time the user taps the fetch button.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.Polyline
import com.huawei.hms.maps.model.PolylineOptions
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.R
import com.renlalio.location.bean.PathBean
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {

    /**
     * Passed between screens as a JSON string, so every field must survive a Gson round trip.
     */
    data class FriendInfo(val friendId: Int, val remark: String, val phone: String, val address: String)

    companion object {
        private const val FRIEND_INFO_KEY = "friend_key"
        /**
         * Launches with only the friend, so onCreate falls back to the last 24 hours.
         */
        fun getIntent(context: Context, friend: FriendInfo) = Intent(context, FriendTrackActivity::class.java).apply {
            putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
        }

        /**
         * Range values are epoch milliseconds; onCreate ignores them unless both are positive, the
         * end is before now and the start is before the end.
         */
        fun getIntent(context: Context, friend: FriendInfo, startTime: Long, endTime: Long) =
            Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
                putExtra(START_TIME_KEY, startTime)
                putExtra(END_TIME_KEY, endTime)
            }

        private const val START_TIME_KEY = "start_time_k"
        private const val END_TIME_KEY = "end_time_k"
    }

    private val mapView: SupportMapFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.mapViewFragment) as SupportMapFragment
    }

    private lateinit var datePickerDialog: DatePickerFragment

    /**
     * Null if the extra is missing or the JSON fails to parse; the exception is swallowed here.
     */
    private val friend: FriendInfo? by lazy {
        val friendInfoJson = intent.getStringExtra(FRIEND_INFO_KEY)
        return@lazy try {
            Gson().fromJson(friendInfoJson, FriendInfo::class.java)
        } catch (ex: Exception) {
            null
        }
    }
    private val friendTrackViewModel: FriendTrackViewModel by lazy {
        ViewModelProvider(this).get(FriendTrackViewModel::class.java)
    }
    /**
     * The clamp reads endTimeValue, so the end must be assigned before the start. Example: with
     * the end at 12:00, picking 11:30 stores 11:00. The label is refreshed on every assignment,
     * clamped or not.
     */
    private var startTimeValue = 0L
        set(value) {
            field = if (value > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
                longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
                endTimeValue - TimeUnit.HOURS.toMillis(1)
            } else {
                value
            }
            findViewById<TextView>(R.id.startTimeText)?.text =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
        }
    /**
     * Both invalid cases fall back to the current time, not to the start plus an hour. Example:
     * with the start at 10:00, picking 09:00 stores now.
     */
    private var endTimeValue = 0L
        set(value) {
            field = when {
                value <= startTimeValue -> {
                    longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }

                value > System.currentTimeMillis() -> {
                    longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }

                else -> {
                    value
                }
            }
            findViewById<TextView>(R.id.endTimeText)?.text =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
        }
    private val timePickerDialog: TimePickerFragment by lazy {
        TimePickerFragment()
    }
    /**
     * Shared by every chooseDate call; each field it uses is overwritten there, so no earlier pick
     * carries over.
     */
    private val cal: Calendar by lazy {
        Calendar.getInstance()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        datePickerDialog = DatePickerFragment()
        findViewById<ActionBar>(R.id.myActionBar).title = friend?.remark.orEmpty()
        findViewById<TextView>(R.id.lastAddress).text = friend?.address?.let { "最后位置:$it" }

        initListener()
        // -1 marks a missing extra and fails the range checks below.
        val startTimeValue = intent?.getLongExtra(START_TIME_KEY, -1) ?: -1
        val endTimeValue = intent?.getLongExtra(END_TIME_KEY, -1) ?: -1
        if (endTimeValue in 1..<System.currentTimeMillis() &&
            startTimeValue in 1..<endTimeValue &&
            startTimeValue > this@FriendTrackActivity.endTimeValue - TimeUnit.HOURS.toMillis(1)
        ) {
            // End goes first so the start setter clamps against the new end.
            this@FriendTrackActivity.endTimeValue = endTimeValue
            this@FriendTrackActivity.startTimeValue = startTimeValue
        } else {
            // now minus one day is below now minus one hour, so the start setter keeps it
            // unchanged.
            this@FriendTrackActivity.endTimeValue = System.currentTimeMillis()
            this@FriendTrackActivity.startTimeValue = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        }
        // hMap stays null until this callback runs, and map calls made before then do nothing. The
        // first query is started here, so it never runs before the map exists.
        mapView.getMapAsync {
            iLog("地图加载完成")
            hMap = it
            updateTrack()
        }
    }

    private val notTrackDialog: MyDialog by lazy {
        MyDialog(this).apply {
            title = "当前时间段没有运动轨迹"
            contextText = "请查看其他时间段，或排查如下原因：\n1、没有在后台运行APP\n2、没有开启定位权限\n3、没有联网"
            // Asks the view model for an invitation text for the friend's phone. On success it
            // opens the SMS app with that text as the message body, and on failure it shows the
            // error.
            setConfirmAction {
                friend?.phone?.let { phone ->
                    myViewModel.requestGetMsgAddress(phone, {
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", it))
                    }, {
                        toast("短信网关请求失败，请更换网络再试：$it")
                    })
                }
            }
            cancelText = "知道了"
            confirmText = "去邀请"
        }
    }

    private val myViewModel: MyViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }

    /**
     * Holds the markers from the last draw so drawTrack can remove them before adding new ones.
     */
    private val markers = ArrayList<Marker>()
    private var polyline: Polyline? = null


    private fun initListener() {
        // Any exception from opening the pickers is printed and the click is ignored.
        findViewById<TextView>(R.id.startTimeText).setOnClickListener {
            try {
                chooseDate { startTimeValue = it }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        findViewById<TextView>(R.id.endTimeText).setOnClickListener {
            try {
                chooseDate { endTimeValue = it }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        findViewById<LinearLayoutCompat>(R.id.getTrackBtn).setOnClickListener {
            updateTrack()
        }
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }

    /**
     * Needs a logged-in user id, otherwise it only shows a toast. The start and end rows are
     * disabled while a request is in flight, and both callbacks enable them again.
     */
    private fun updateTrack() {
        UserInfo2.getUserInfo()?.user_id?.let { userId ->
            arrayOf(
                findViewById<LinearLayout>(R.id.startTime),
                findViewById<LinearLayout>(R.id.endTime),
            ).forEach {
                it.isEnabled = false
            }
            val friend = friend ?: return
            friendTrackViewModel.requestFriendTrack(userId, friend.friendId, startTimeValue, endTimeValue, {
                arrayOf(
                    findViewById<LinearLayout>(R.id.startTime),
                    findViewById<LinearLayout>(R.id.endTime),
                ).forEach {
                    it.isEnabled = true
                }
                // Drop points with an unparsable coordinate, or whose latitude and longitude are both zero
                val points = it.filter {
                    val latitude = it.latitude.toDoubleOrNull()
                    val longitude = it.longitude.toDoubleOrNull()
                    latitude != null && longitude != null && !(latitude == 0.0 && longitude == 0.0)
                }
                moveMapFocus(points.map {
                    LatLng(it.latitude.toDouble(), it.longitude.toDouble())
                })
                drawTrack(points)
            }, {
                arrayOf(
                    findViewById<LinearLayout>(R.id.startTime),
                    findViewById<LinearLayout>(R.id.endTime),
                ).forEach {
                    it.isEnabled = true
                }
            })
        } ?: toast("未登录，请先登录。")
    }

    /**
     * Moves the camera to the center of the points' bounding box and leaves the zoom unchanged.
     * Example: latitudes 30 and 32 with longitudes 120 and 122 center on (31, 121). An empty list
     * leaves the camera where it is.
     */
    private fun moveMapFocus(points: List<LatLng>) {
        if (points.isEmpty()) {
            return
        }
        val minLatitude = points.minOf {
            it.latitude
        }
        val maxLatitude = points.maxOf {
            it.latitude
        }
        val minLongitude = points.minOf {
            it.longitude
        }
        val maxLongitude = points.maxOf {
            it.longitude
        }
        hMap?.moveCamera(
            CameraUpdateFactory.newLatLng(
                LatLng(
                    (minLatitude + maxLatitude) / 2,
                    (minLongitude + maxLongitude) / 2,
                )
            )
        )
    }

    /**
     * Chains a date picker and then a time picker, and passes the result to timeCall in epoch
     * milliseconds. The listeners are set synchronously, before the posted show runs, so they are
     * in place by the time a picker appears. The isAdded checks stop a second tap from adding a
     * fragment that is already shown.
     */
    private fun chooseDate(timeCall: (Long) -> Unit) {
        BaseConstant.mainHandler.post {
            if (datePickerDialog.isAdded.not()) {
                datePickerDialog.show(supportFragmentManager, null)
            }
        }
        datePickerDialog.setOnDateSetListener { year: Int, month: Int, day: Int ->
            BaseConstant.mainHandler.post {
                if (timePickerDialog.isAdded.not()) {
                    timePickerDialog.show(supportFragmentManager, null)
                }
            }
            // The minute argument is ignored and the minute is forced to 0, so every chosen time
            // falls on the hour. The month comes from the picker and goes straight into
            // Calendar.MONTH.
            timePickerDialog.setOnTimeSetListener { hour, _ ->
                timeCall(
                    cal.apply {
                        set(Calendar.YEAR, year)
                        set(Calendar.MONTH, month)
                        set(Calendar.DAY_OF_MONTH, day)
                        set(Calendar.HOUR_OF_DAY, hour)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                )
            }
        }
    }

    private var hMap: HuaweiMap? = null

    /**
     * Draws a start marker at the first point and an end marker at the last point, with a line
     * through every point in between. An empty list shows the no-track dialog instead.
     */
    private fun drawTrack(pathBeans: List<PathBean>) {
        // Markers and the line from the previous query are removed before the empty check, so an
        // empty result clears them too.
        markers.forEach { it.remove() }
        markers.clear()
        polyline?.remove()
        if (pathBeans.isEmpty()) {
            notTrackDialog.show()
            return
        }
        val list = pathBeans.map {
            LatLng(it.latitude.toDouble(), it.longitude.toDouble())
        }

        val simpleDateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)


        val markerOptions = MarkerOptions().apply {
            title("起点")
            position(list.first())
            // The snippet shows the queried start time, not the time of the first point; the end
            // marker does the same with endTimeValue.
            snippet(simpleDateFormat.format(startTimeValue))
            icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_1))
        }
        hMap?.addMarker(markerOptions)?.let {
            markers.add(it)
        }


        val markerOptions2 = MarkerOptions().apply {
            title("终点")
            position(list.last())
            snippet(simpleDateFormat.format(endTimeValue))
            icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_2))
        }
        val endMarker = hMap?.addMarker(markerOptions2)
        // The end marker's info window opens right away; the start marker's opens only when
        // tapped.
        endMarker?.showInfoWindow()
        endMarker?.let {
            markers.add(it)
        }
        // Toggles the tapped marker's info window. Returning true marks the tap as handled.
        hMap?.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
        // The line is drawn only on API 23 and up; on older versions only the two markers appear.
        // Its color is a packed ARGB value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val polylineOptions = PolylineOptions().addAll(list).color(0xaa_ff_00_00.toInt()).width(4f)
            polyline = hMap?.addPolyline(polylineOptions)
        }

    }

    /**
     * Each lifecycle callback from here on is forwarded to the map fragment after the activity's
     * own handling.
     */
    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }


    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }

    /**
     * Lets the map fragment add its own state to the same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
