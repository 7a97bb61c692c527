/*
 * Shows a fixed questions-and-answers page whose content comes entirely from its layout; the only
 * behaviour is the back control, which closes it.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/**
 * 常见问题: fixed questions and answers.
 */
class QuestionActivity : AppCompatActivity(R.layout.activity_question) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.pageBack).setOnClickListener { finish() }
    }
}
