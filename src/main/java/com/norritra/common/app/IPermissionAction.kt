/*
 * Found at runtime by AutoServiceManager.getPermissionAction, which returns null if none is
 * registered.
 */
package com.norritra.common.app

//权限请求
interface IPermissionAction {
    fun requestOutApp(permissions: List<String>)

}
