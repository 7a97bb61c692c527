package com.renlalio.location.bean

/**
 * An urgent contact from /location/urgent/list.
 */
data class UrgentBean(
    val id: Int = 0,
    val user_id: Int = 0,
    val fred_phone: String = "",
    val create_time: String = ""
)
