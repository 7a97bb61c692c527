/*
 * Keeps one tab index and runs a single fragment transaction on each switch, keyed by the tags
 * home_tab_0 to home_tab_4. Fragments that the FragmentManager restores after recreation are found
 * by tag and reused instead of duplicated. The index itself survives recreation through
 * onSaveInstanceState. Granted location permissions and a return from location settings both stop
 * and start LocationUpdateService. onNewIntent repeats the trial check, so the tip also appears
 * when an existing instance is reopened.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.fragment.TabMessageFragment
import com.renlalio.location.service.LocationUpdateService

/**
 * The home: five bottom tabs (好友, 地图, 消息, 紧急, 我的), each a fragment added on first use and
 * then shown or hidden in one container. It keeps LocationUpdateService running.
 */
class HomeActivity : AppCompatActivity(R.layout.activity_home) {

    /**
     * These are factories, not instances: a fragment is built only when its tab is selected and no
     * fragment with that tag exists. Their order must match tabViews, because both are matched by
     * index.
     */
    private val tabFragments: List<() -> Fragment> = listOf(
        { HomeFragment() },
        { LocationFragment() },
        { TabMessageFragment() },
        { UrgentFragment() },
        { MyFragment() }
    )

    /**
     * This must be lazy because the layout passed to the constructor is set inside super.onCreate.
     * Property initializers run earlier, when findViewById would still find nothing.
     */
    private val tabViews by lazy {
        listOf(R.id.tabFriend, R.id.tabMap, R.id.tabMessage, R.id.tabUrgent, R.id.tabMy)
            .map { findViewById<TextView>(it) }
    }

    private var currentTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabViews.forEachIndexed { index, tab ->
            tab.setOnClickListener { selectTab(index) }
        }
        // Without saved state, tab 0 (好友) opens. After recreation, the saved index comes back, and
        // the fragments the system restored are only shown or hidden.
        selectTab(savedInstanceState?.getInt(TAB_KEY, 0) ?: 0)
        // The service is started on every creation. Calling startService on a service that is
        // already running only delivers another start command.
        startService(Intent(this, LocationUpdateService::class.java))
        showTrialTip(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        showTrialTip(intent)
    }

    private fun showTrialTip(intent: Intent?) {
        // Both conditions are required. A missing extra reads as 0, so an ordinary open shows no
        // tip even while PagerEnum.trialTime() is true.
        if (intent?.getIntExtra(Constants.FROM_TYPE, 0) == Constants.TRY_FROM_TYPE && PagerEnum.trialTime()) {
            toast("试用已开启")
        }
    }

    private fun selectTab(index: Int) {
        currentTab = index
        val transaction = supportFragmentManager.beginTransaction()
        tabFragments.forEachIndexed { i, create ->
            val tag = "home_tab_$i"
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (i == index) {
                // Each tag is added at most once. For example, selecting tab 2 for the first time
                // adds home_tab_2 and hides whichever other tabs already exist.
                if (fragment == null) transaction.add(R.id.homeContainer, create(), tag)
                else transaction.show(fragment)
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
        }
        // commit applies the change later on the main thread. Like any commit, it throws if called
        // after onSaveInstanceState.
        transaction.commit()
        tabViews.forEachIndexed { i, tab ->
            tab.isSelected = i == index
            // The selected tab is drawn in blue and the others in grey.
            tab.setTextColor(if (i == index) Color.parseColor("#FF285FF5") else Color.parseColor("#FF808080"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(TAB_KEY, currentTab)
    }

    /**
     * Asks for the location permissions; once granted the location service is restarted so it
     * starts locating.
     */
    fun requestLocationPermission() {
        // The result arrives in onRequestPermissionsResult, which checks which permissions were
        // granted and never compares the request code.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_PERMISSION_CODE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Also answers the requests LocationFragment makes on this activity (code 921).
        val locationGranted = permissions.indices.any {
            // Any one granted location permission is enough: coarse granted with fine denied still
            // restarts the service. getOrNull guards against a results array shorter than
            // permissions, such as the empty arrays of a cancelled request.
            permissions[it] in LOCATION_PERMISSIONS && grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED
        }
        if (locationGranted) restartLocationService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is ignored, so any return from the settings screen restarts the service.
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the system location settings LocationFragment opened.
        if (requestCode == LOCATION_SETTINGS_CODE) restartLocationService()
    }

    private fun restartLocationService() {
        val intent = Intent(this, LocationUpdateService::class.java)
        // Stopping first makes the next start create the service again, so its creation code runs.
        // A bare startService on a running service would only send another start command.
        stopService(intent)
        startService(intent)
    }

    companion object {
        private const val TAB_KEY = "home_tab_k"
        /**
         * The permission result handler checks neither code; only 921 is compared, in
         * onActivityResult.
         */
        private const val LOCATION_PERMISSION_CODE = 920
        private const val LOCATION_SETTINGS_CODE = 921
        private val LOCATION_PERMISSIONS =
            setOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
