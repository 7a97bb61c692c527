/*
 * Carries the fields of a payment order. toMap turns them into a map whose keys match the property
 * names, and fee and user_system keep their numeric types.
 */
package com.renlalio.baselibrary.bean

data class PayBean(
    val buy_order_number: String,//商户订单号
    val fee: Float,//订单金额
    val body: String,//商品名称
    val user_package: String,//App包名
    val user_pkg_chn: String,//App渠道号
    val user_system: Int//用户系统
) {
    fun toMap() = mapOf(
        "buy_order_number" to buy_order_number,
        "fee" to fee,
        "body" to body,
        "user_package" to user_package,
        "user_pkg_chn" to user_pkg_chn,
        "user_system" to user_system,
    )
}
