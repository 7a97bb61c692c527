package com.renlalio.location.wzpoi

/**
 * One place of the place search: geoPoint is "longitude,latitude"; address.content holds
 * province, city and district in that order.
 */
data class SearchPoiResult(
    val name: String? = null,
    val geoPoint: String? = null,
    val address: Address? = null
) {
    data class Address(val name: String? = null, val content: List<Content>? = null)

    data class Content(val name: String? = null)
}
