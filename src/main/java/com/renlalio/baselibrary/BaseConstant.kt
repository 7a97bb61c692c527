/*
 * Keeps app-wide shared values in one singleton: the application context, a main-thread handler,
 * display metrics, the release channel, a request queue, contact and company strings, and many
 * event name strings. The context and display metrics are read eagerly when the object is first
 * touched. The handler, channel and request queue are built lazily on first use and then reused.
 * Reading companyName triggers the channel lookup in manifest meta-data.
 */
package com.renlalio.baselibrary

import android.annotation.SuppressLint
import android.app.Application
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Suppresses the lint warning about a Context held in a static field. The stored value is the
 * Application, as getContext's return type shows.
 */
@SuppressLint("StaticFieldLeak")
object BaseConstant {
    // The Huawei channel is published under a different company name
    val companyName = "示例软件工作室"
        get() =
            if (channel == "_huawei") "样本信息工作室"
            else field

    /**
     * Built on first access; work posted to it runs on the main looper, whichever thread posts it.
     */
    val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Exposed as a plain static field for Java callers. It is copied from BaseApplication when
     * this object initializes, and the next line dereferences it at once.
     */
    @JvmField val context = BaseApplication.context
    private val displayMetrics = context.resources.displayMetrics
    /**
     * Read from the manifest meta-data key CHANNEL on first use and cached for the process. It
     * yields an empty string when the key is absent, and companyName compares against it on every
     * read.
     */
    val channel: String by lazy {
        context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData.getString("CHANNEL", "")
    }
    /**
     * One queue shared by all callers, created with the application context on first use.
     */
    val volley: RequestQueue by lazy { Volley.newRequestQueue(context) }
    const val email = "feedback@contact.example"
    const val user_type = 22

    /**
     * In each event name, the value is the constant's name without the leading s. The numeric
     * prefix groups events by area, for example 1xxxx for login, 2xxxx for friends, 3xxxx for
     * membership purchase and 6xxxx for the my page.
     */
    const val s10000_goto_login = "10000_goto_login"//进入登录页面
    const val s10001_quick_loginview_alert = "10001_quick_loginview_alert"//同意协议弹窗
    const val s10002_quick_login_success = "10002_quick_login_success"//一键登录登录成功
    const val s10003_sms_loginview_click = "10003_sms_loginview_click"//进入验证码登录页面
    const val s10004_sms_loginview_click = "10004_sms_loginview_click"//同意协议弹窗
    const val s10005_get_sms_code_click = "10005_get_sms_code_click"//点击获取验证码
    const val s10006_get_sms_code_success = "10006_get_sms_code_success"//获取验证码成功
    const val s10007_get_sms_code_failed = "10007_get_sms_code_failed"//获取验证码失败
    const val s10008_sms_login_click = "10008_sms_login_click"//点击短信登录按钮
    const val s10009_sms_login_success = "10009_sms_login_success"//短信登录成功
    const val s10010_sms_login_failed = "10010_sms_login_failed"//短信登录失败
    const val s10011_sms_quick_login_click = "10011_sms_quick_login_click"//点击本机号码一键登录

    const val s20001_addfriends = "20001_addfriends"//进入添加好友页面
    const val s20002_friend_phonenum_click = "20002_friend_phonenum_click"//点击好友列表联系人电话
    const val s20003_friend_track = "20003_friend_track"//好友列表联系人点击查看轨迹
    const val s20004_manage_click = "20004_manage_click"//好友列表点击管理按钮
    const val s20005_track = "20005_track"//好友列表点击查看轨迹
    const val s20006_delete_friend = "20006_delete_friend"//好友列表点击删除
    const val s20007_edit_remarks = "20007_edit_remarks"//编辑好友列表备注名称
    const val s20008_delete_blacklist = "20008_delete_blacklist"//点击黑名单列表删除按钮
    const val s20009_add_blacklist = "20009_add_blacklist"//点击黑名单列表添加按钮

    const val s21001_location_addlocation = "21001_location_addlocation"//进入添加常用地址页面
    const val s21002_importaddressbook = "21002_importaddressbook"//添加常用地址点击导入通讯录

    const val s30001_click_12months = "30001_click_12months"//点击年费购买会员按钮
    const val s30002_click_6months = "30002_click_6months"//点击半年费购买会员按钮
    const val s30003_click_1months = "30003_click_1months"//点击月费购买会员按钮
    const val s30004_click_permanent = "30004_click_permanent"//点击永久购买会员按钮
    const val s30005_wechatpay_click = "30005_wechatpay_click"//点击微信支付
    const val s30006_alipay_click = "30006_alipay_click"//点击支付宝支付
    const val s30007_paysuccess = "30007_paysuccess"//支付成功
    const val s30008_paycancel = "30008_paycancel"//支付取消
    const val s30009_payerror = "30009_payerror"//支付失败
    const val s30010_callback = "30010_callback"//点击追回按钮
    const val s30011_callback_exit = "30011_callback_exit"//点击退出按钮
    const val s30012_callback_opening = "30012_callback_opening"//保护页面点击开通VIP按钮

    const val s40001_map_track = "40001_map_track"//点击地图界面定位按钮
    const val s40002_map_addfriend = "40002_map_addfriend"//点地址界面添加地址按钮

    const val s50001_urgent_button_click = "50001_urgent_button_click"//点击紧急制服
    const val s50002_urgent_add = "50002_urgent_add"//进入紧急制服的添加页面
    const val s50003_address = "50003_address"//点击紧急制服列表地址
    const val s50004_help = "50004_help"//点击紧急制服列表拨打电话

    const val s60001_my_head_login = "60001_my_head_login"//点击我的头像
    const val s60002_my_open_vip = "60002_my_open_vip"//点击我的开通VIP按钮
    const val s60003_my_exit = "60003_my_exit"//点击我的退出按钮
    const val s60004_my_share = "60004_my_share"//点击我的分享按钮
    const val s60005_my_qa = "60005_my_qa"//点击我的常见问答按钮
    const val s60006_my_customer_service = "60006_my_customer_service"//点击我的客服按钮
    const val s60007_my_permission_setting = "60007_my_permission_setting"//点击我的权限设置按钮
    const val s60008_my_privacy_policy = "60008_my_privacy_policy"//点击我的隐私政策按钮
    const val s60009_my_log_off = "60009_my_log_off"//点击我的注销按钮

    const val s99999_activation = "99999_activation"//软件激活

    /**
     * Returns the same object as the context field, for callers that prefer a function.
     */
    fun getContext(): Application = context

    /**
     * Queries the package manager on every call with no flags, so the result is never cached.
     */
    fun getVersionName(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    /**
     * Returns the metrics object captured at initialization instead of looking it up again.
     */
    fun getDisplayMetrics(): DisplayMetrics = displayMetrics

}
