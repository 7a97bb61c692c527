// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps

import android.view.View
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.Polyline
import com.huawei.hms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: HuaweiMap)
}

/** What is on the map: markers, polylines and the camera target; every change redraws [view]. */
class HuaweiMap internal constructor(private val view: View) {
    fun interface OnMarkerClickListener {
        /** True when the click is handled; false lets the map show the marker's info window. */
        fun onMarkerClick(marker: Marker): Boolean
    }

    private val markerList = mutableListOf<Marker>()
    private val polylineList = mutableListOf<PolylineOptions>()
    private var markerClickListener: OnMarkerClickListener? = null

    val markers: List<Marker> get() = markerList.toList()
    val polylines: List<PolylineOptions> get() = polylineList.toList()
    var cameraTarget = LatLng(0.0, 0.0)
        private set

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also {
        markerList.add(it)
        refresh()
    }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(this, options).also {
        polylineList.add(options)
        refresh()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        refresh()
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    internal fun removeMarker(marker: Marker) {
        markerList.remove(marker)
        refresh()
    }

    internal fun removePolyline(options: PolylineOptions) {
        polylineList.remove(options)
        refresh()
    }

    internal fun clickMarker(marker: Marker) {
        if (markerClickListener?.onMarkerClick(marker) != true) marker.showInfoWindow()
    }

    internal fun refresh() = view.postInvalidate()
}
