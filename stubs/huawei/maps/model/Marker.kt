// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps.model

import com.huawei.hms.maps.HuaweiMap

class Marker internal constructor(private val map: HuaweiMap, options: MarkerOptions) {
    val title: String? = options.title
    val snippet: String? = options.snippet
    val position: LatLng = options.position
    internal val icon: BitmapDescriptor? = options.icon
    var isInfoWindowShown = false
        private set

    fun remove() = map.removeMarker(this)

    fun showInfoWindow() {
        isInfoWindowShown = true
        map.refresh()
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
        map.refresh()
    }
}
