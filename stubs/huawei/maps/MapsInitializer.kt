// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps

import android.content.Context

object MapsInitializer {
    /** Until the app initializes the SDK (after the privacy agreement), maps show only a notice. */
    @Volatile
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize(@Suppress("UNUSED_PARAMETER") context: Context) {
        isInitialized = true
    }
}
