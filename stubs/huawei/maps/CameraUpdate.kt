// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps

import com.huawei.hms.maps.model.LatLng

class CameraUpdate internal constructor(val target: LatLng)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng)
}
