// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps.model

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** A marker icon: a bitmap, or a drawable resource decoded when first drawn. */
class BitmapDescriptor internal constructor(private val resId: Int, private var bitmap: Bitmap?) {
    internal fun bitmap(resources: Resources): Bitmap? =
        bitmap ?: BitmapFactory.decodeResource(resources, resId)?.also { bitmap = it }
}

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resId: Int) = BitmapDescriptor(resId, null)

    @JvmStatic
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(0, bitmap)
}
