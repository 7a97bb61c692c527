/*
 * Holds one friendship record between two users, read from the point of view of the signed-in
 * user, whose id comes from getUserId. Most accessors compare that id with host_user_id to decide
 * which side of the pair the signed-in user is on. They then read or write the matching remark or
 * look-permission field, and the fields for the other side describe the friend. address uses the
 * stored place string first and falls back to a Geocoder lookup of the coordinates.
 */
package com.renlalio.location.bean

import android.location.Geocoder

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.model.HomeViewModel

class UserBean {
    var id = 0
    var user_id = 0

    private var host_user_id = 0
    private var guest_user_id = 0

    private var host_remark_guest = ""
    private var guest_remark_host = ""


     var isOpen = true//是否公开
    var user_mobile:String = ""
    var place_str: String? = null
    var longitude = "0"
    var latitude = "0"
    var create_time = ""

    //定位权限
    var host_look_guest=0
    /**
     * Both look fields use 1 for allowed and 2 for denied, the same values permissionToInt
     * produces; any other value counts as not allowed.
     */
    var guest_look_host=0



    /**
     * 查看该用户位置的权限
     */
    fun seePermission(): Boolean {
        // This uses equals, which compares every field except isOpen, so a record for the
        // signed-in user passes only when it matches HomeViewModel.myselfUserBean field for field.
        if (this == HomeViewModel.myselfUserBean) return true
        // When getUserId is null, it never equals host_user_id, so the guest branch is taken; the
        // same holds in every method below.
        return if (getUserId() == host_user_id) {
            host_look_guest ==1
        } else {
            guest_look_host==1
        }
    }

    /**
     * 朋友查看我的位置的权限
     */
    fun friendHavePermission(): Boolean {
        return if (getUserId() == host_user_id) {
            guest_look_host==1
        } else {
            host_look_guest ==1
        }
    }

    /**
     * 设置我对朋友的权限
     */

    fun setFriendPermission(have: Boolean) {
        val permission = if (getUserId() == host_user_id) {
            guest_look_host
        } else {
            host_look_guest
        }
        // The field is written only when the wanted state differs from the stored one. With have =
        // true and a stored 2, the new value is 2 % 2 + 1 = 1; with have = false and a stored 1,
        // it is 1 % 2 + 1 = 2. A stored 0 with have = false is left as 0.
        if (have xor (permission==1)) {
            if (getUserId() == host_user_id) {
                guest_look_host=permission % 2 + 1
            } else {
                host_look_guest=permission % 2 + 1
            }
        }
    }


    fun permissionToInt(have: Boolean): Int {
        return if (have) 1 else 2
    }

    fun isOneSelf(): Boolean {
        return getUserId() == user_id
    }
    fun getRealRemark(): String? {
        val remark = when (getUserId()) {
            host_user_id -> host_remark_guest
            else -> guest_remark_host
        }
        // An empty remark becomes null here, while remark below falls back to user_mobile.
        return remark.ifEmpty { null }
    }

    val remark: String get() {
        val remark = when (getUserId()) {
            host_user_id -> host_remark_guest
            else -> guest_remark_host
        }
        return remark.ifEmpty { user_mobile }
    }

    fun setRemark(remark: String) {
        if (getUserId() == host_user_id) {
            host_remark_guest = remark
        } else {
            guest_remark_host = remark
        }
    }

    val address: String get() {
        if(place_str =="未知")return "未知"
        // Each read with a null place_str repeats a blocking Geocoder lookup on the calling
        // thread. Coordinates that cannot be parsed, or an empty result, end in the placeholder
        // string.
        return place_str ?: toAddress(latitude, longitude)?: "未知"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserBean

        if (id != other.id) return false
        if (user_id != other.user_id) return false
        if (host_user_id != other.host_user_id) return false
        if (guest_user_id != other.guest_user_id) return false
        if (host_remark_guest != other.host_remark_guest) return false
        if (guest_remark_host != other.guest_remark_host) return false
        if (user_mobile != other.user_mobile) return false
        if (longitude != other.longitude) return false
        if (latitude != other.latitude) return false
        if (create_time != other.create_time) return false
        if (host_look_guest != other.host_look_guest) return false
        if (guest_look_host != other.guest_look_host) return false
        if (place_str != other.place_str) return false

        return true
    }

    /**
     * The hash uses the same fields as equals, leaving out isOpen, so equal records always hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + user_id
        result = 31 * result + host_user_id
        result = 31 * result + guest_user_id
        result = 31 * result + host_remark_guest.hashCode()
        result = 31 * result + guest_remark_host.hashCode()
        result = 31 * result + user_mobile.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + create_time.hashCode()
        result = 31 * result + host_look_guest
        result = 31 * result + guest_look_host
        result = 31 * result + (place_str?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun toAddress(latitude:String, longitude:String)= try {
            val mGeocoder = Geocoder(BaseConstant.context)
            // The call asks for at most one result, and only its first address line is returned.
            val addresses = mGeocoder.getFromLocation(latitude.toDouble(), longitude.toDouble(), 1)
            addresses?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        }

        fun getUserId(): Int? = UserInfo2.getUserInfo()?.user_id
    }
}
