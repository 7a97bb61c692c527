package com.renlalio.location.bean

/**
 * One point of a track from /location/position/track; the coordinates come as strings.
 */
data class PathBean(val latitude: String = "0", val longitude: String = "0")
