package com.renlalio.location.bean

/**
 * The last fix kept in shared preferences (LocationFragment.updateLastLocation).
 */
data class MyLocation(val latitude: Double, val longitude: Double, val address: String)
