package com.renlalio.location

import android.app.Activity
import android.content.Intent
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.bean.UserBean
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.utils.OneClickLogin

/**
 * Runs a VIP feature: without a user it goes to login, without VIP rights it shows the pay prompt.
 */
fun Activity.vipFun(action: () -> Unit) {
    if (UserInfo2.getUserInfo() == null) {
        OneClickLogin(this).getLoginToken()
        return
    }
    if (UserInfo2.isCanUseVip()) {
        action()
    } else {
        PayTipDialog(this, PayTipDialog.PayTipType.location).doNotVipShowDialog { openVip() }
    }
}

/**
 * Opens the VIP purchase page.
 */
@JvmName("openVipFor")
fun openVip(activity: Activity) {
    activity.startActivity(Intent(activity, OpenMemberActivity::class.java))
}

fun Activity.openVip() = openVip(this)

/**
 * Opens a track: one's own always, a friend's only with VIP rights (else the pay prompt).
 */
@JvmName("toSeeFriendTrackFor")
fun toSeeFriendTrack(activity: Activity, bean: UserBean) {
    if (bean == HomeViewModel.myselfUserBean || bean.isOneSelf() || UserInfo2.isCanUseVip()) {
        activity.startActivity(
            FriendTrackActivity.getIntent(
                activity,
                FriendTrackActivity.FriendInfo(bean.user_id, bean.remark, bean.user_mobile, bean.address)
            )
        )
    } else {
        PayTipDialog(activity, PayTipDialog.PayTipType.suoding).doNotVipShowDialog { activity.openVip() }
    }
}

fun Activity.toSeeFriendTrack(bean: UserBean) = toSeeFriendTrack(this, bean)
