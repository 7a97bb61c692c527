/*
 * Shows the app's version name, label and icon on the about screen. All three are read from the
 * package manager in onCreate, after super.onCreate has inflated the layout passed to the
 * constructor.
 */
package com.renlalio.baselibrary

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity(R.layout.activity_about) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.version).text = packageInfo.versionName
        findViewById<TextView>(R.id.appName).text = applicationInfo.loadLabel(packageManager)
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(applicationInfo.loadIcon(packageManager))
    }
}
