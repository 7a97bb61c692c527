/*
 * Shows a fixed sample track on a Huawei map between a chosen start and end time. onCreate sets
 * the end time before the start time, because each setter clamps against the other's current
 * value. It then waits for the map to load before drawing markers and a polyline and centring the
 * camera on the points. The activity's lifecycle callbacks are passed on to the map fragment.
 */
package com.renlalio.location.activity

import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.PolylineOptions
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.location.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class PreviewFriendTrackActivity : AppCompatActivity(R.layout.activity_preview_friend_track) {

    private val mapView: SupportMapFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.mapViewFragment) as SupportMapFragment
    }

    /**
     * Null until the getMapAsync callback in onCreate assigns it, so drawing calls made before
     * then do nothing.
     */
    private var hMap: HuaweiMap? = null

    /**
     * Holds the start and end markers so drawTrack can remove them before drawing again.
     */
    private val markers = arrayListOf<Marker>()

    private var startTimeValue = 0L
    private fun setStartTimeValue(value: Long) {
        // Keeps at least one hour between start and end. For example, with the end at 18:00, a
        // requested start of 17:30 becomes 17:00. This needs endTimeValue to be set first; while
        // it is still 0, any start is pushed to one hour before the epoch.
        startTimeValue = if (value > (endTimeValue - TimeUnit.HOURS.toMillis(1))) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            endTimeValue - TimeUnit.HOURS.toMillis(1)
        } else value
        findViewById<TextView>(R.id.startTimeText)?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
    }

    private var endTimeValue = 0L
    private fun setEndTimeValue(value: Long) {
        // An end that is not after the current start, or that lies in the future, is replaced by
        // the current time.
        endTimeValue = if (value <= startTimeValue) {
            longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
            System.currentTimeMillis()
        } else if (value > System.currentTimeMillis()) {
            longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            System.currentTimeMillis()
        } else value
        findViewById<TextView>(R.id.endTimeText)?.text =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
    }

    companion object {
        //测试数据
        private val locationList by lazy {
            arrayOf(
                LatLng(22.524797, 113.967241),
                LatLng(22.522676, 113.967306),
                LatLng(22.520654, 113.967263),
                LatLng(22.520178, 113.967306),
                LatLng(22.520094, 113.965943),
                LatLng(22.519901, 113.965933),
                LatLng(22.519098, 113.965739),
                LatLng(22.518816, 113.965696),
                LatLng(22.518979, 113.966861),
                LatLng(22.519058, 113.967687),
                LatLng(22.519048, 113.968062),
                LatLng(22.519078, 113.970347),
                LatLng(22.518920, 113.970959),
                LatLng(22.518632, 113.971324),
                LatLng(22.518394, 113.971753),
                LatLng(22.518176, 113.972128)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.lastAddress).text = "最后位置:北京市宣武区白纸坊东街路北万寿公园"

        // With the end set to now first, a start of now minus one day is more than an hour
        // earlier, so it is kept. If these calls were reversed, the start would be clamped against
        // an end of 0.
        setEndTimeValue(System.currentTimeMillis())
        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))

        mapView.getMapAsync {
            iLog("地图加载完成")
            hMap = it
            drawTrack(locationList.toList())
            moveMapFocus(locationList.toList())
        }
    }

    private fun drawTrack(latList: List<LatLng>) {
        // Removes markers from an earlier draw. The empty check comes after this, so an empty list
        // still clears the old markers.
        markers.forEach { it.remove() }
        markers.clear()
        if (latList.isEmpty()) return

        val simpleDateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        hMap?.addMarker(
            MarkerOptions()
                .title("起点")
                .position(latList.first())
                .snippet(simpleDateFormat.format(startTimeValue))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_1))
        )?.let { markers.add(it) }

        // Only the end marker opens its info window straight away.
        hMap?.addMarker(
            MarkerOptions()
                .title("终点")
                .position(latList.last())
                .snippet(simpleDateFormat.format(endTimeValue))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_2))
        )?.let {
            it.showInfoWindow()
            markers.add(it)
        }

        // Toggles the tapped marker's info window on each tap, and returning true reports the
        // click as handled.
        hMap?.setOnMarkerClickListener { marker ->
            if (marker?.isInfoWindowShown == true) marker.hideInfoWindow()
            else marker?.showInfoWindow()
            true
        }

        //绘制轨迹
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The colour is ARGB, with alpha 0xaa over pure red, so the line is partly
            // transparent. toInt is needed because the literal is a Long.
            hMap?.addPolyline(
                PolylineOptions()
                    .addAll(latList)
                    .color(0xaaff0000.toInt())
                    .width(4f)
            )
        }
    }

    //将地图中心移动到轨迹经纬度范围的中心
    private fun moveMapFocus(latList: List<LatLng>){
        //计算经纬度对角线中间点
        val minLat = latList.minOf { it.latitude }
        // minOf and maxOf throw on an empty list, so callers must pass at least one point. With
        // the sample data, latitudes from 22.518176 to 22.524797 give a centre latitude of
        // 22.5214865.
        val maxLat = latList.maxOf { it.latitude }
        val minLong = latList.minOf { it.longitude }
        val maxLong = latList.maxOf { it.longitude }
        val centerLat = (minLat + maxLat) / 2.0
        val centerLong = (minLong + maxLong) / 2.0
        // Moves only the camera's centre; the zoom is left as it is.
        hMap?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(centerLat,centerLong)))
    }


    override fun onStart() {
        super.onStart()
        // Each lifecycle override from here on calls super first and then passes the same event to
        // the map fragment.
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

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
