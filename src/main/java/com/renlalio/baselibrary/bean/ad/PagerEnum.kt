/*
 * Names the screens whose ad and switch settings come from the server. Each constant's key is both
 * the field name in the downloaded data and the SPUtil key of that page's cached JSON. The
 * companion turns those cached settings into booleans and SwitchInfo values, using fixed defaults
 * when a setting is absent. It also manages a one-time, per-user trial whose expiry is stored in
 * SPUtil and checked by trialTime.
 */
package com.renlalio.baselibrary.bean.ad

import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog

enum class PagerEnum(val key: String) {
    start_page("start_page"),
    exit_page("exit_page"),
    alert_page("alert_page"),
    freeuse_page("freeuse_page"),
    select_agreement_page("select_agreement_page"),
    freetrial_page("freetrial_page"),
    mapnumber_page("mapnumber_page");

    /**
     * Returns null when nothing is cached for this page or the cached text fails to parse as
     * AdPager.
     */
    fun getAdConfig(): AdPager? {
        return try {
            val jsonString = SPUtil.getInstance().getString(this.key, null)
            Gson().fromJson(jsonString, AdPager::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun putAdConfig(adPager: String) {
        SPUtil.getInstance().putString(key, adPager)
    }

    companion object {
        private const val TRY_TRIAL_KEY="try_trial_k_"
        private const val TRY_TRIAL_TIME="try_trial_time_"
        fun isShowMapAptitude():Boolean{
            val showMapAptitude=mapnumber_page.getAdConfig()?.getNative_screen()?.getStatus()==true
            iLog("是否显示审图号:${showMapAptitude}")
            return showMapAptitude
        }

        /**
         * With no cached config, the dialog switch is off with a count of 10.
         */
        fun getAlertSwitch(): SwitchInfo {
            return alert_page.getAdConfig()?.getNative_screen().let {
                iLog(it.toString(), "对话框开关")
                SwitchInfo(it?.getStatus() ?: false, it?.getTimes() ?: 10)
            }
        }

        fun getFreeuseSwitch(): Boolean {
            return freeuse_page.getAdConfig()?.getNative_screen().let {
                iLog(it.toString(), "免费开关")
                // Defaults to true, so free use stays on until a config with a false status is
                // cached.
                it == null || it.getStatus()
            }
        }

        fun getFreetrialSwitch(): SwitchInfo {
            return freetrial_page.getAdConfig()?.getNative_screen().let {
                // vivo、华为渠道始终开启试用
                if(BaseConstant.channel=="_vivo"|| BaseConstant.channel=="_huawei"){
                    SwitchInfo(true, it?.getTimes() ?: 60)
                }else{
                    iLog(it.toString(), "试用开关")
                    SwitchInfo(it?.getStatus() ?: false, it?.getTimes() ?: 60)
                }
            }
        }

        fun getAgreementSwitch(): Boolean {
            return select_agreement_page.getAdConfig()?.getNative_screen().let {
                iLog(it.toString(), "隐私政策勾选开关")
                it?.getStatus() ?: false
            }
        }

        fun trialExpireTime(): Long {
            val userInfo = UserInfo2.getUserInfo()?:return 0
            return SPUtil.getInstance().getLong(TRY_TRIAL_TIME +userInfo.user_id)
        }
        fun trialTime(): Boolean {
            val userInfo = UserInfo2.getUserInfo()?:return false
            return System.currentTimeMillis() < SPUtil.getInstance().getLong(TRY_TRIAL_TIME +userInfo.user_id)
        }
        /**
         * Stores the expiry and the one-time flag, then reports through action synchronously. time
         * is in seconds: 60 gives an expiry 60,000 ms ahead and a message of 1 minute, and 90 also
         * reports 1 minute because of integer division.
         */
        fun tryTrial(action: (Boolean, String) -> Unit) {
            val userInfo = UserInfo2.getUserInfo()
            if (userInfo==null) {
                action(false, "请先登录")
                return
            }
            val userId=userInfo.user_id
            // A second attempt by the same user id is refused, even after the first trial has
            // expired.
            if(SPUtil.getInstance().getBoolean(TRY_TRIAL_KEY+userId, false)){
                action(false,"每个用户只能申请试用一次")
                return
            }
            val switchInfo = getFreetrialSwitch()
            val trialExpire=System.currentTimeMillis()+switchInfo.time*1000L
            SPUtil.getInstance().putLong(TRY_TRIAL_TIME+userId,trialExpire)
            SPUtil.getInstance().putBoolean(TRY_TRIAL_KEY+userId,true)
            action(true,"恭喜您，成功试用${switchInfo.time/60}分钟")
        }

        /**
         * Both splash settings come from start_page's spread_screen and default to off and 0.
         */
        fun getAdStatus(): Boolean {
            return start_page.getAdConfig()?.getSpread_screen()?.getStatus() ?: false
        }

        fun getSplashAdTime(): Int {
            return start_page.getAdConfig()?.getSpread_screen()?.getTimes() ?: 0
        }
    }

    class SwitchInfo(val state: Boolean, val time: Int)
}
