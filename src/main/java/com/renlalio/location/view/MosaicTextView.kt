/*
 * With mosaic on, draws grey rounded blocks in place of the text, sizing one block per line from
 * the text Layout. With mosaic off, or before the layout exists, it draws as a normal TextView.
 */
package com.renlalio.location.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView that can hide its text under solid grey blocks (one per line, as wide as the line).
 * The text itself is kept, so getText() still returns it.
 */
class MosaicTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var mosaic = false

    private val mosaicPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFC8C8C8")
        style = Paint.Style.FILL
    }

    fun setMosaic(mosaic: Boolean) {
        // Redraws only on a real change, so repeated setMosaic(true) calls do nothing.
        if (this.mosaic != mosaic) {
            this.mosaic = mosaic
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val textLayout = layout
        // layout stays null until the view has been measured, so no block can be sized yet. In
        // mosaic mode super.onDraw is skipped, so no glyphs are drawn at all.
        if (!mosaic || textLayout == null) {
            super.onDraw(canvas)
            return
        }
        // The corner radius is a quarter of the text size: 16-pixel text gives 4-pixel corners.
        val radius = textSize / 4
        for (line in 0 until textLayout.lineCount) {
            // Layout coordinates start at the text area, so compound left and extended top padding
            // move each block into view coordinates. Line left and right span only that line's
            // glyphs, so a short line gets a short block.
            val left = compoundPaddingLeft + textLayout.getLineLeft(line)
            val right = compoundPaddingLeft + textLayout.getLineRight(line)
            val top = extendedPaddingTop + textLayout.getLineTop(line).toFloat()
            val bottom = extendedPaddingTop + textLayout.getLineBottom(line).toFloat()
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, mosaicPaint)
        }
    }
}
