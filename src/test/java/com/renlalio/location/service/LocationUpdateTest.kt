package com.renlalio.location.service

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.view.View
import com.huawei.hms.maps.model.LatLng
import com.renlalio.location.R
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.model.HomeViewModel
import com.renlalio.support.*
import com.wayz.location.MapsInitializer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationUpdateTest {
    @After
    fun tearDown() = closeActivities()

    @Test
    fun myFixReachesObserversIsStoredAndBecomesPartOfMyTrack() {
        StubServer.url
        logOutNow()
        val app = RuntimeEnvironment.getApplication()
        val me = loginAs("13707000001")
        // The permissions are granted before launch so that HomeActivity starts the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        MapsInitializer.updatePrivacyAgree(app, true)
        val home = launch(HomeActivity::class.java)
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Robolectric only records started services, so the test creates the service itself; its
        // onCreate starts the location client.
        Robolectric.buildService(LocationUpdateService::class.java).create()

        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.54; longitude = 114.05 })
        idleUntil { HomeViewModel.myselfUserBean.latitude == "22.54" } // HomeFragment's observer
        home.findViewById<View>(R.id.tabMap).performClick()
        idleUntil { home.supportFragmentManager.findFragmentByTag("home_tab_1")?.view != null }
        val map = mapIn(home.supportFragmentManager.findFragmentByTag("home_tab_1")!!.childFragmentManager)
        idleUntil { map.cameraTarget == LatLng(22.54, 114.05) } // the map's camera goes to the first fix
        assertEquals(114.05, LocationFragment.getLastLocation()!!.longitude, 0.0)

        // The upload from onLocation only runs with a logged-in user, and the track is polled
        // until the upload has landed.
        idleUntil {
            val track = StubServer.post("/location/position/track", mapOf("user_id" to me.user_id)).getJSONArray("data")
            track.length() == 1 && track.getJSONObject(0).getString("latitude") == "22.54"
        }
    }
}
