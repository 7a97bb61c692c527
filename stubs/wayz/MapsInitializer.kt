// Stands in for the Wayz location SDK (com.wayz.location), which no public registry serves: fixes
// come from Android's own LocationManager (GPS and network providers).
package com.wayz.location

import android.content.Context

/** The privacy consent the SDK needs before it locates; kept in the app's preferences. */
object MapsInitializer {
    private const val PREFS = "wayz_privacy"

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
        prefs(context).edit().putBoolean("contains", isContains).putBoolean("show", isShow).apply()
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
        prefs(context).edit().putBoolean("agree", isAgree).apply()
    }

    internal fun isPrivacyAgreed(context: Context) = prefs(context).getBoolean("agree", false)

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
