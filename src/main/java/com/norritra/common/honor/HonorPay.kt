package com.norritra.common.honor

import android.app.Activity
import android.content.Context
import android.content.Intent

import kotlin.Pair
import kotlin.Result

/**
 * 荣耀支付
 */
interface HonorPay {
    /**
     * 初始化荣耀
     */
    suspend fun init(context: Context): String

    /**
     * 拉起支付
     */
    suspend fun buyProduct(productId: String, productType: Int, bizOrderNo: String, activity: Activity, requestCode: Int): Pair<Int, String?>

    //处理支付结果
    suspend fun getPayResult(resultCode: Int, data: Intent?): String?

    /**
     * 查询订阅历史
     */
    suspend fun querySubHistory(): Result<List<HonorPurchaseInfo>>

    /**
     * 取消订阅
     */
    suspend fun cancelSub(purchase: HonorPurchaseInfo): Result<Boolean>
}
