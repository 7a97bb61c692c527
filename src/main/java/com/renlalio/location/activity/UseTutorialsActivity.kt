/*
 * Shows a fixed tutorial page whose content comes entirely from its layout; the only behaviour is
 * the back control, which closes it.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/**
 * 使用教程: the steps of using the app.
 */
class UseTutorialsActivity : AppCompatActivity(R.layout.activity_use_tutorials) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.pageBack).setOnClickListener { finish() }
    }
}
