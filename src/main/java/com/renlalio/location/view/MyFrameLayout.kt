package com.renlalio.location.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData

/**
 * A FrameLayout that reports being looked at: touchValue turns true when the shown layout is
 * touched (its owner also sets it on resume and pause).
 */
class MyFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val touchValue = MutableLiveData<Boolean>()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && isShown && touchValue.value != true) {
            touchValue.value = true
        }
        return super.dispatchTouchEvent(ev)
    }
}
