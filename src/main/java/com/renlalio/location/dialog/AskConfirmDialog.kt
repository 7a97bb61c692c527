package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.renlalio.location.R

/**
 * A title, a message, 取消 (closes) and 确定 (runs the positive listener; the listener closes the
 * dialog itself when it is done).
 */
class AskConfirmDialog(context: Context) : Dialog(context) {

    private var positiveListener: (() -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_ask_confirm)
        findViewById<TextView>(R.id.askCancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.askConfirm).setOnClickListener { positiveListener?.invoke() }
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<TextView>(R.id.askTitle).text = title
    }

    fun setMsg(msg: String) {
        findViewById<TextView>(R.id.askMsg).text = msg
    }

    fun setPositiveListener(listener: () -> Unit) {
        positiveListener = listener
    }
}
