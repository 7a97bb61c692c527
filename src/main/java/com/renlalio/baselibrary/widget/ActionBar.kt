/*
 * Inflates widget_action_bar into this horizontal LinearLayout. It keeps the title TextView behind
 * the title property and makes the back view finish the activity the bar sits in.
 */
package com.renlalio.baselibrary.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.renlalio.baselibrary.R

/** A title bar: a back arrow that closes the hosting activity, and the title. */
class ActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val titleView: TextView

    var title: String
        get() = titleView.text.toString()
        set(value) { titleView.text = value }

    init {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Color.WHITE)
        inflate(context, R.layout.widget_action_bar, this)
        titleView = findViewById(R.id.actionBarTitle)
        findViewById<TextView>(R.id.actionBarBack).setOnClickListener {
            // The view's context may be a wrapper such as a ContextThemeWrapper. Unwrapping
            // baseContext until an Activity appears lets finish reach the real host. If no
            // Activity is found, the tap does nothing.
            var c: Context? = context
            while (c is ContextWrapper && c !is Activity) c = c.baseContext
            (c as? Activity)?.finish()
        }
    }
}
