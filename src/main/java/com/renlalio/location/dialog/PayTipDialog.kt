package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R

/**
 * The VIP prompt: its text depends on where it is shown; 开通VIP runs the action given to
 * doNotVipShowDialog (if any) and closes, 取消 closes.
 */
class PayTipDialog(context: Context, type: PayTipType) : Dialog(context) {

    enum class PayTipType(val text: String) {
        leave("您还不是VIP会员，开通VIP即可随时查看好友位置和历史轨迹，确定要放弃吗？"),
        location("该功能为VIP专享，开通VIP后即可使用"),
        suoding("好友位置已锁定，开通VIP即可查看好友的位置和轨迹")
    }

    private var openAction: (() -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_pay_tip)
        findViewById<TextView>(R.id.payTipContent).text = type.text
        findViewById<TextView>(R.id.payTipCancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.payTipConfirm).setOnClickListener {
            openAction?.invoke()
            dismiss()
        }
    }

    /**
     * Shows the prompt only to a user who cannot use VIP features; action opens the purchase.
     */
    fun doNotVipShowDialog(action: () -> Unit) {
        if (UserInfo2.isCanUseVip()) return
        openAction = action
        show()
    }
}
