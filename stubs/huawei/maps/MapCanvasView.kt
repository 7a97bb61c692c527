// Stands in for the Huawei map SDK (com.huawei.hms.maps), which no public registry serves: a plain
// renderer that keeps what the app adds and draws it around the camera target.
package com.huawei.hms.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import com.huawei.hms.maps.model.LatLng
import kotlin.math.hypot

/** Draws the map plainly at a fixed scale: background, polylines, marker icons and info windows. */
internal class MapCanvasView(context: Context) : View(context) {
    var map: HuaweiMap? = null
    private val density = resources.displayMetrics.density
    private val pxPerDegree = 20000f * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 13 * density }

    private fun x(p: LatLng, c: LatLng) = width / 2f + ((p.longitude - c.longitude) * pxPerDegree).toFloat()
    private fun y(p: LatLng, c: LatLng) = height / 2f - ((p.latitude - c.latitude) * pxPerDegree).toFloat()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(242, 239, 233))
        val map = map ?: return
        paint.style = Paint.Style.FILL
        if (!MapsInitializer.isInitialized) {
            paint.color = Color.GRAY
            canvas.drawText("地图未初始化", width / 2f, height / 2f, paint)
            return
        }
        val c = map.cameraTarget
        paint.style = Paint.Style.STROKE
        for (line in map.polylines) {
            paint.color = line.color
            paint.strokeWidth = line.width * density
            line.points.zipWithNext { a, b -> canvas.drawLine(x(a, c), y(a, c), x(b, c), y(b, c), paint) }
        }
        paint.style = Paint.Style.FILL
        for (m in map.markers) {
            val px = x(m.position, c)
            val py = y(m.position, c)
            val bmp = m.icon?.bitmap(resources)
            if (bmp != null) canvas.drawBitmap(bmp, px - bmp.width / 2f, py - bmp.height, null)
            else {
                paint.color = Color.RED
                canvas.drawCircle(px, py, 6 * density, paint)
            }
            val title = m.title
            if (m.isInfoWindowShown && !title.isNullOrEmpty()) {
                val text = listOfNotNull(title, m.snippet).joinToString(" ")
                val bottom = py - (bmp?.height ?: (6 * density).toInt()) - 4 * density
                val half = paint.measureText(text) / 2 + 6 * density
                paint.color = Color.WHITE
                canvas.drawRect(px - half, bottom - 22 * density, px + half, bottom, paint)
                paint.color = Color.rgb(34, 34, 34)
                canvas.drawText(text, px, bottom - 7 * density, paint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val map = map ?: return false
        if (event.action == MotionEvent.ACTION_UP) {
            val c = map.cameraTarget
            map.markers.minByOrNull { hypot(x(it.position, c) - event.x, y(it.position, c) - event.y) }
                ?.takeIf { hypot(x(it.position, c) - event.x, y(it.position, c) - event.y) < 32 * density }
                ?.let { map.clickMarker(it) }
        }
        return true
    }
}
