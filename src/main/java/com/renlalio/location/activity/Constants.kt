package com.renlalio.location.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Extra keys and values passed between the pages of this package.
 */
object Constants {
    /** Extra naming where a page was opened from. */
    const val FROM_TYPE = "from_type"

    /** FROM_TYPE value: opened after starting the free trial. */
    const val TRY_FROM_TYPE = 1
}

/**
 * Starts activity T with the given extras.
 */
inline fun <reified T : Activity> Activity.startActivity(extras: Bundle) {
    startActivity(Intent(this, T::class.java).putExtras(extras))
}
