/*
 * Subscription purchase record. Only productId is fixed, and the other fields are mutable with
 * empty defaults.
 */
package com.norritra.common.honor

/**
 * 订阅商品的购买信息
 */
class HonorPurchaseInfo(val productId: String) {
    var agreementNo: String? = null
    var isValid: Boolean = false
    var subIapOrderNo: String? = null
    var title = ""
    var des = ""

}
