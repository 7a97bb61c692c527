/*
 * Finds service implementations with java.util.ServiceLoader and caches the first one found for
 * each interface in a WeakHashMap keyed by its class. Each getter below casts the result safely
 * and returns null when nothing is registered.
 */
package com.norritra.common

import com.norritra.common.app.IPermissionAction
import com.norritra.common.honor.HonorLogin
import com.norritra.common.honor.HonorPay
import com.norritra.common.oaid.XinTongIdentification

import java.util.ServiceLoader
import java.util.WeakHashMap

object AutoServiceManager {
    private val weakHashMap = WeakHashMap<Class<*>, Any?>()
    private fun getInstance(clazz: Class<*>): Any? {
        //通过ServiceLoader查找第一个实现并缓存
        var t = weakHashMap[clazz]
        // A stored null also fails this check, so a missing implementation means a new
        // ServiceLoader scan on every call.
        if (t == null) {
            val load = ServiceLoader.load(clazz)
            t = load.toList().firstOrNull()
            weakHashMap[clazz] = t
        }
        return t
    }

    fun getXinTongIdentification(): XinTongIdentification? {
        return getInstance(XinTongIdentification::class.java) as? XinTongIdentification
    }

    /**
     * 获取权限请求实现
     */
    fun getPermissionAction(): IPermissionAction? {
        return getInstance(IPermissionAction::class.java) as? IPermissionAction
    }

    fun getHonorLogin(): HonorLogin? {
        return getInstance(HonorLogin::class.java) as? HonorLogin
    }

    fun getHonorPay(): HonorPay? {
        return getInstance(HonorPay::class.java) as? HonorPay
    }

}
