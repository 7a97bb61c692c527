// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps.model

import com.huawei.hms.maps.HuaweiMap

class Polyline internal constructor(private val map: HuaweiMap, private val options: PolylineOptions) {
    fun remove() = map.removePolyline(options)
}
