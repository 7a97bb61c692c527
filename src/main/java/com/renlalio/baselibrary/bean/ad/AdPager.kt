package com.renlalio.baselibrary.bean.ad

/** One page's switches from the ad config, filled by Gson: {native_screen:{status,times}, spread_screen:{...}}. */
class AdPager(private val native_screen: Screen?, private val spread_screen: Screen?) {
    fun getNative_screen(): Screen? = native_screen
    fun getSpread_screen(): Screen? = spread_screen

    class Screen(private val status: Boolean, private val times: Int) {
        fun getStatus(): Boolean = status
        fun getTimes(): Int = times
        override fun toString() = "{status=$status, times=$times}"
    }
}
