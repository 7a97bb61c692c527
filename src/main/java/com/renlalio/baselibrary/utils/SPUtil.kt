/*
 * Gives typed get and put calls over the SharedPreferences file sp_util through one shared
 * instance. The preferences are fetched from BaseApplication.context on every access, so nothing
 * may call this before BaseApplication.onCreate has set that context. Writes use apply, which
 * updates memory at once and saves to disk in the background.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseApplication

/**
 * The app's one key-value store. MODE_MULTI_PROCESS makes each access reload the file when another
 * process (the push process) has written it.
 */
class SPUtil private constructor() {
    /**
     * The preferences are not cached. Each get or put goes through getSharedPreferences with the
     * multi-process flag again.
     */
    @Suppress("DEPRECATION")
    private val sp: SharedPreferences
        get() = BaseApplication.context.getSharedPreferences("sp_util", Context.MODE_MULTI_PROCESS)

    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)
    /**
     * Passing null as the value removes the key, as SharedPreferences.Editor.putString does.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
    fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
    /**
     * getInt and getBoolean have no default value, so each caller must choose one.
     */
    fun getInt(key: String, default: Int): Int = sp.getInt(key, default)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getBoolean(key: String, default: Boolean): Boolean = sp.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    companion object {
        private val instance = SPUtil()
        @JvmStatic
        fun getInstance() = instance
    }
}
