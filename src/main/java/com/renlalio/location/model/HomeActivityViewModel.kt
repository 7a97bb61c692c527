/*
 * Holds the home screen's login helper and shows a 请先登录 prompt; its 去登录 button opens the SMS login
 * page through OneClickLogin.
 */
package com.renlalio.location.model

import android.app.AlertDialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.renlalio.location.utils.OneClickLogin

/**
 * Built by reflection through this public constructor (see the factories of its callers).
 */
class HomeActivityViewModel(private val activity: ComponentActivity) : ViewModel() {

    val oneClickLogin = OneClickLogin(activity)

    private var loginDialog: AlertDialog? = null

    fun showLoginDialog() {
        // Returns while a prompt is still showing, so repeated calls never stack dialogs.
        if (loginDialog?.isShowing == true) return
        loginDialog = AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage("请先登录")
            .setPositiveButton("去登录") { _, _ -> oneClickLogin.getLoginToken() }
            .setNegativeButton("取消") { _, _ -> }
            .show()
    }
}
