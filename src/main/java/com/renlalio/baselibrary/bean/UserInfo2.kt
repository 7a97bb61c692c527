/*
 * Keeps the signed-in user's membership record, plus a process-wide LiveData copy that the
 * companion exposes to the rest of the app. visitorLogin restores the record saved in SPUtil,
 * sends its id and mobile to the server, and passes the reply to updateUserInfo. updateUserInfo
 * parses the reply, saves and publishes it, and registers the push token. Access checks compare
 * the expiry with the server time; they also accept a free-use switch or an active trial.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

data class UserInfo2(
    val user_id: Int,
    val user_mobile: String,
    val user_vipLevel: Int,
    val user_vipExpire: String
) {
    /**
     * This is not a constructor parameter, so it is filled only when Gson sets it while parsing.
     * serverTimeMillis falls back to the device clock when it is null.
     */
    var server_time: String? = null

    // 0 表示尚未解析，首次读取时计算
    var vipExpire: Long = 0
        get() {
            if (field == 0L) {
                field = getVipDate()
            }
            return field
        }
        private set

    private fun getVipDate(): Long {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(user_vipExpire)?.time
            ?: 0
    }

    private fun getServiceDate(): Long {
        return server_time?.let {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(it)?.time
        } ?: System.currentTimeMillis()
    }

    /**
     * Cached on first read, so a later change to server_time is not reflected here.
     */
    var serverTimeMillis: Long = 0
        get() {
            if (field == 0L) {
                field = getServiceDate()
            }
            return field
        }
        private set


    /**
     * True only when the expiry is more than one year past the device clock. For example, an
     * expiry thirteen months ahead counts and one eleven months ahead does not.
     */
    fun isPermanentVip(): Boolean {
        val instance = Calendar.getInstance().apply {
            set(Calendar.YEAR, get(Calendar.YEAR) + 1)
        }
        return vipExpire > instance.timeInMillis
    }

    /**
     * Uses the server time from the record, not the device clock, so changing the phone's date
     * does not extend membership.
     */
    private fun isVip(): Boolean {
        return vipExpire > serverTimeMillis
    }

    companion object {
        private const val USER_INFO_DATA = "user_info_data"
        val userInfoLiveData = MutableLiveData<UserInfo2>(null)
        fun observe(owner: LifecycleOwner, observer: Observer<UserInfo2>) {
            userInfoLiveData.observe(owner, observer)
        }

        fun logOut() {
            SPUtil.getInstance().putString(USER_INFO_DATA, "")
            // This is a direct assignment, so it must run on the main thread, unlike the postValue
            // in updateUserInfo.
            userInfoLiveData.value = null
        }

        fun isCanUseVip(): Boolean {
            return getUserInfo()?.isVip() == true
                    || PagerEnum.getFreeuseSwitch()
                    || PagerEnum.trialTime()
        }

        fun isVip(): Boolean {
            return getUserInfo()?.isVip() == true
        }

        val isCanUseVip: Boolean @JvmName("canUseVipValue") get() = isCanUseVip()

        fun getUserInfo(): UserInfo2? {
            return userInfoLiveData.value
        }

        fun visitorLogin() {
            // Runs first so the request headers carry the stored id and mobile. With nothing
            // stored, they are sent as 0 and an empty string.
            initLocalUserInfo()
            val userInfo = getUserInfo()
            val headerMap = mapOf(
                "user_id" to (userInfo?.user_id ?: 0),
                "mobile" to (userInfo?.user_mobile ?: "")
            )
            LocationNetworkUtil.sendPostSecret(
                "http://position.api.example/location/charge/vipInfo",
                headerMap,
                { updateUserInfo(it) }, { }
            )

        }

        fun updateUserInfo(userInfo: String) {
            val gson = Gson()
            try {
                val result: UserInfo2 = gson.fromJson(userInfo, UserInfo2::class.java)
                // Only a body that parses as user info is kept.
                SPUtil.getInstance().putString(USER_INFO_DATA, userInfo)
                // postValue delivers on the main thread later, so getUserInfo called right after
                // this may still return the previous record.
                userInfoLiveData.postValue(result)
                PushHelper.getDeviceToken()?.let {
                    PushHelper.requestPushDeviceToken(result.user_id, it)
                }
                iLog(result.toString(), "更新用户信息")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun initLocalUserInfo() {
            val localInfo = SPUtil.getInstance().getString(USER_INFO_DATA)
            val gson = Gson()
            try {
                val result: UserInfo2? = gson.fromJson(localInfo, UserInfo2::class.java)
                result?.let {
                    userInfoLiveData.value = it
                    PushHelper.getDeviceToken()?.let { deviceToken ->
                        PushHelper.requestPushDeviceToken(it.user_id, deviceToken)
                    }
                    iLog(localInfo, "用户信息")
                }
            } catch (e: Exception) {
            }
        }

    }
}
