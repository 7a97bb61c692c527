package com.norritra.common.oaid

import android.content.Context

/** 信通院 OAID, implemented by the honor channel's module and found through ServiceLoader. */
interface XinTongIdentification {
    /** Loads the native library the identification needs; called once at app start. */
    fun loadLibrary()

    fun getOaid(context: Context): String?
}
