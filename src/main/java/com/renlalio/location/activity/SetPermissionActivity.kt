/*
 * Shows whether coarse location and contacts access are granted, and opens the system's
 * app-details screen for this package so the user can change them. Both states are read in
 * onResume rather than onCreate, so returning from the settings screen refreshes the labels
 * without any result callback.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renlalio.location.R

/**
 * 权限设置: whether location and contacts are granted, and a way to the app's system settings.
 */
class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.pageBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.permissionToSettings).setOnClickListener {
            // The package:<packageName> Uri opens this app's own details page rather than a
            // general list.
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on each return, e.g. from the system settings.
        showState(R.id.permissionLocationState, Manifest.permission.ACCESS_COARSE_LOCATION)
        showState(R.id.permissionContactsState, Manifest.permission.READ_CONTACTS)
    }

    /**
     * Writes 已开启 in blue or 未开启 in red into the given TextView. checkSelfPermission reports the
     * current state, so a permission revoked in settings shows as 未开启 on the next resume.
     */
    private fun showState(viewId: Int, permission: String) {
        val granted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
        findViewById<TextView>(viewId).apply {
            text = if (granted) "已开启" else "未开启"
            setTextColor(if (granted) Color.parseColor("#FF285FF5") else Color.parseColor("#FFE04040"))
        }
    }
}
