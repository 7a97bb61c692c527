// Stands in for the Wayz location SDK (com.wayz.location), which no public registry serves: fixes
// come from Android's own LocationManager (GPS and network providers).
package com.wayz.location

/** One fix; address and city come from Android's Geocoder, null when it has none. */
data class WzLocation(val latitude: Double, val longitude: Double, val address: String?, val city: String?)
