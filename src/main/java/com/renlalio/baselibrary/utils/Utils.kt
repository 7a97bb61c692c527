package com.renlalio.baselibrary.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.umeng.analytics.MobclickAgent

fun Any.iLog(msg: String?, tag: String = "iLog") {
    Log.i(tag, "[${javaClass.simpleName}] $msg")
}

fun Any.eLog(msg: String?, tag: String = "eLog") {
    Log.e(tag, "[${javaClass.simpleName}] $msg")
}

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

fun Context.longToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

/** A detached fragment still toasts, through the application context. */
fun Fragment.toast(msg: String) = (context ?: BaseApplication.context).toast(msg)

fun Dialog.toast(msg: String) = context.toast(msg)

/** Umeng custom event; a failing analytics SDK never breaks the caller. */
fun Any.clickStatistics(key: String) {
    try {
        MobclickAgent.onEvent(BaseConstant.context, key)
    } catch (e: Throwable) {
        eLog("统计失败 $key: $e")
    }
}

/** Digits only; "+86 138 0013 8000" and "8613800138000" both give "13800138000". */
fun formatPhoneNum(phone: String): String {
    val digits = phone.filter { it in '0'..'9' }
    return if (digits.length == 13 && digits.startsWith("86")) digits.substring(2) else digits
}

fun dp2Px(dp: Float): Float = dp * BaseConstant.getDisplayMetrics().density

/** A dialog showing only [layout]: no title, transparent unpadded window, full width. */
fun createDialog(context: Context, layout: Int): Dialog = Dialog(context).apply {
    requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
    setContentView(layout)
    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
    window?.decorView?.setPadding(0, 0, 0, 0)
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

fun ViewGroup.forEach_(action: View.() -> Unit) {
    for (i in 0 until childCount) getChildAt(i).action()
}

/** Explains why first; only "允许" asks the system for [permissions]. */
fun requestPermission(activity: Activity, permissions: Array<String>, message: String, requestCode: Int) {
    AlertDialog.Builder(activity).setTitle("提示")
        .setMessage(message)
        .setPositiveButton("允许") { _, _ -> ActivityCompat.requestPermissions(activity, permissions, requestCode) }
        .setNegativeButton("不允许", null)
        .show()
}

/** A meta-data value of the app's manifest as text, or "" when absent. */
@Suppress("DEPRECATION")
fun metaDataOf(context: Context, key: String): String =
    context.packageManager.getApplicationInfo(context.packageName, android.content.pm.PackageManager.GET_META_DATA)
        .metaData?.get(key)?.toString() ?: ""
