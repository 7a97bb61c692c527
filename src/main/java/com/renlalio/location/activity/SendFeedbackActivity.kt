/*
 * Collects feedback text and posts it with the current user's id through postLocation. Blank input
 * is refused with a toast before any request is made. On success the user is thanked and the page
 * closes; on failure the submit button is re-enabled and the returned message is shown.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.postLocation

/**
 * 意见反馈: sends the typed text to the server.
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.pageBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.feedbackSubmit).setOnClickListener { submit ->
            val content = findViewById<EditText>(R.id.feedbackInput).text.toString()
            // isBlank treats whitespace-only input like empty input, so it never reaches the
            // server.
            if (content.isBlank()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            // Disabled while the request runs, so one tap sends one feedback.
            submit.isEnabled = false
            postLocation(
                "http://server.example/location/user/feedback",
                mapOf("user_id" to (UserInfo2.getUserInfo()?.user_id ?: 0), "content" to content.trim()),
                {
                    toast("提交成功，感谢您的反馈")
                    finish()
                },
                {
                    // Only failure re-enables the button, because success closes the page anyway.
                    submit.isEnabled = true
                    toast(it)
                }
            )
        }
    }
}
