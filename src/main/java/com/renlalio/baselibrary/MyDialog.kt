/*
 * Wraps a plain Dialog inflated from dialog_my and exposes its four text views as string
 * properties. Set the texts and the action, then call show. The click listeners are installed once
 * in init and read confirmAction only when clicked, so an action set after show still takes
 * effect.
 */
package com.renlalio.baselibrary

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView

/** A title, a message and two buttons: cancel only closes, confirm runs the action then closes. */
class MyDialog(context: Context) {
    private val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_my)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    private val titleView: TextView = dialog.findViewById(R.id.myDialogTitle)
    private val contentView: TextView = dialog.findViewById(R.id.myDialogContent)
    private val cancelView: TextView = dialog.findViewById(R.id.myDialogCancel)
    private val confirmView: TextView = dialog.findViewById(R.id.myDialogConfirm)
    /**
     * This stays null until setConfirmAction is called. While it is null, confirm behaves exactly
     * like cancel and only dismisses.
     */
    private var confirmAction: (() -> Unit)? = null

    var title: String
        get() = titleView.text.toString()
        set(value) { titleView.text = value }
    var contextText: String
        get() = contentView.text.toString()
        set(value) { contentView.text = value }
    var cancelText: String
        get() = cancelView.text.toString()
        set(value) { cancelView.text = value }
    var confirmText: String
        get() = confirmView.text.toString()
        set(value) { confirmView.text = value }

    init {
        cancelView.setOnClickListener { dialog.dismiss() }
        confirmView.setOnClickListener {
            // The action runs while the dialog is still showing, and dismiss follows it.
            confirmAction?.invoke()
            dialog.dismiss()
        }
    }

    fun setConfirmAction(action: () -> Unit) {
        confirmAction = action
    }

    fun show() = dialog.show()
}
