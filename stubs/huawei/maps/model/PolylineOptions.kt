// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps.model

import android.graphics.Color

class PolylineOptions {
    private val pointList = mutableListOf<LatLng>()
    val points: List<LatLng> get() = pointList.toList()
    var color = Color.BLACK
        private set
    /** Line width in dp. */
    var width = 10f
        private set

    fun addAll(points: Iterable<LatLng>) = apply { pointList.addAll(points) }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}
