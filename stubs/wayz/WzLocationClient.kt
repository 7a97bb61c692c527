// Stands in for the Wayz location SDK (com.wayz.location), which no public registry serves: fixes
// come from Android's own LocationManager (GPS and network providers).
package com.wayz.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.Locale

fun interface WzLocationListener {
    fun onLocationChanged(location: WzLocation)
}

/**
 * Delivers the device's fixes, on the main thread, while started. Nothing is delivered before the
 * privacy agreement (MapsInitializer.updatePrivacyAgree) or without a location permission.
 */
class WzLocationClient(context: Context) {
    private val context = context.applicationContext
    private val manager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: WzLocationListener? = null

    private val androidListener = LocationListener { deliver(it) }

    fun setLocationListener(listener: WzLocationListener) {
        this.listener = listener
    }

    /** False when it cannot locate (no agreement or no permission); true once updates are requested. */
    @SuppressLint("MissingPermission")
    fun startLocation(): Boolean {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted || !MapsInitializer.isPrivacyAgreed(context)) return false
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in manager.allProviders }
        // The newest last known fix answers at once; live updates follow.
        providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { deliver(it) }
        providers.forEach { manager.requestLocationUpdates(it, 5000L, 0f, androidListener, Looper.getMainLooper()) }
        return true
    }

    fun stopLocation() = manager.removeUpdates(androidListener)

    private fun deliver(location: Location) {
        val address = try {
            if (Geocoder.isPresent()) {
                @Suppress("DEPRECATION")
                Geocoder(context, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
            } else null
        } catch (e: Exception) {
            null
        }
        listener?.onLocationChanged(
            WzLocation(location.latitude, location.longitude, address?.getAddressLine(0), address?.locality)
        )
    }
}
