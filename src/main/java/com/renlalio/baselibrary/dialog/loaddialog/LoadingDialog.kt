/*
 * Wraps a Dialog inflated from dialog_loading, with a transparent window, and forwards title text,
 * cancelability, show and dismiss to it. Every call reaches the same Dialog, so dismiss closes
 * what show opened. Example:
 * LoadingDialog(ctx).setTitleText("Loading").setCancelable(false).show().
 */
package com.renlalio.baselibrary.dialog.loaddialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.TextView
import com.renlalio.baselibrary.R

/** A spinner with a line of text. Not a Dialog itself, so its setters can chain. */
class LoadingDialog(context: Context) {
    private val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    private val titleView: TextView = dialog.findViewById(R.id.loadingTitle)

    fun setTitleText(s: String): LoadingDialog = apply { titleView.text = s }

    fun setCancelable(b: Boolean): LoadingDialog = apply { dialog.setCancelable(b) }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
