/*
 * Contact screen that sends the user to the in-app feedback form, an email app or an online chat
 * page, and copies contact details to the clipboard, confirming each copy with a toast.
 */
package com.renlalio.location.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initListener()
    }

    private fun initListener() {

        // 发送反馈
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }

        // ACTION_SENDTO with a mailto URI targets only mail apps. startActivity throws when none
        // is installed, and the catch turns that into a prompt to install one.
        findViewById<RelativeLayout>(R.id.sendMail).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:feedback@mail.example")
                startActivity(intent)
            } catch (e: Exception) {
                toast("请先安装邮箱应用")
            }
        }
        // Copies whatever the email TextView shows, so the clipboard gets the layout's text and
        // not a value held in code.
        findViewById<ImageView>(R.id.endIcon2).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(
                ClipData.newPlainText(
                    "邮箱",
                    findViewById<TextView>(R.id.email).text.toString()
                )
            )
            toast("复制成功")
        }

        // 联系QQ
        findViewById<RelativeLayout>(R.id.sendQQ).setOnClickListener {
            // Tries an external app for the chat page first. If that launch throws, the same
            // address loads in WebViewActivity instead.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://your-tenant.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID")
                    )
                )
            } catch (e: Exception) {
                startActivity(
                    WebViewActivity.getIntent(
                        this@FeedbackActivity,
                        "https://your-tenant.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID"
                    )
                )
            }
        }

        findViewById<ImageView>(R.id.endIcon3).setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies a fixed number rather than reading any view, so it can differ from what the
            // screen shows.
            cm.setPrimaryClip(ClipData.newPlainText("QQ", "123456789"))
            toast("复制成功")
        }
    }

}
