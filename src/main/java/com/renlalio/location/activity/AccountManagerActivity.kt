/*
 * Shows the stored user's mobile and id, refreshed through UserInfo2.observe, and offers account
 * closing behind a confirmation dialog. Closing posts the user id with postLocation. Only on
 * success is the local user logged out and the page finished; a failure toasts the error and
 * changes nothing.
 */
package com.renlalio.location.activity

import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.postLocation

/**
 * 账号管理: the user's mobile and ID, and closing the account.
 */
class AccountManagerActivity : AppCompatActivity(R.layout.activity_account_manager) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.pageBack).setOnClickListener { finish() }

        // This runs again on every user change, and a null user shows 未登录 and "-". A logout
        // therefore updates the fields while the page stays open.
        UserInfo2.observe(this) {
            findViewById<TextView>(R.id.accountMobile).text = it?.user_mobile ?: "未登录"
            findViewById<TextView>(R.id.accountId).text = it?.user_id?.toString() ?: "-"
        }

        findViewById<TextView>(R.id.accountLogoff).setOnClickListener {
            // The id is read when the user taps, not taken from the observed value. A tap with no
            // stored user stops here before any dialog appears.
            val userId = UserInfo2.getUserInfo()?.user_id
            if (userId == null) {
                toast("您还未登录")
                return@setOnClickListener
            }
            clickStatistics("60009_my_log_off")
            AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("注销后账号及好友、位置等数据将被删除且无法恢复，确定要注销吗？")
                .setPositiveButton("确定注销") { _, _ -> logoff(userId) }
                .setNegativeButton("取消") { _, _ -> }
                .show()
        }
    }

    /**
     * userId was captured before the dialog opened. The request sends that id even if the stored
     * user changes while the dialog is showing.
     */
    private fun logoff(userId: Int) {
        postLocation("http://server.example/location/user/logoff", mapOf("user_id" to userId), {
            toast("账号已注销")
            UserInfo2.logOut()
            finish()
        }, {
            toast(it)
        })
    }
}
