/*
 * Fills the privacy statement screen by formatting string resources with the app label, a company
 * name and a contact email. A long press on the title copies the whole statement as plain text.
 * The copy handler reads the TextViews back rather than the resources, so it captures exactly what
 * was displayed, in the order it lists them.
 */
package com.renlalio.baselibrary

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PrivacyStatementActivity : AppCompatActivity(R.layout.activity_privacy_statement) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The label is converted to a String once and reused as a format argument for several
        // sections.
        val appName = applicationInfo.loadLabel(packageManager).toString()
        findViewById<TextView>(R.id.privacyTitle).text = getString(R.string.privacyTitle, appName)
        findViewById<TextView>(R.id.privacyDate).text = getString(R.string.privacyDate)
        // The format arguments are positional: the app name comes first, then the company name.
        findViewById<TextView>(R.id.privacyDescription).text = getString(
            R.string.privacyDescription,
            appName,
            "演示网络工作室"
        )
        findViewById<TextView>(R.id.privacyContentTitle2).text =
            getString(R.string.privacyContentTitle2, appName)
        findViewById<TextView>(R.id.privacyContentText2).text =
            getString(R.string.privacyContentText2)
        findViewById<TextView>(R.id.privacyContentTitle3).text =
            getString(R.string.privacyContentTitle3)
        findViewById<TextView>(R.id.privacyContentText3).text =
            getString(R.string.privacyContentText3)
        findViewById<TextView>(R.id.privacyContentTitle4).text =
            getString(R.string.privacyContentTitle4)
        // Sections 4 and 5 both take the app name and the same contact email as arguments.
        findViewById<TextView>(R.id.privacyContentText4).text = getString(
            R.string.privacyContentText4,
            appName,
            "privacy@contact.example"
        )
        findViewById<TextView>(R.id.privacyContentTitle5).text =
            getString(R.string.privacyContentTitle5)
        findViewById<TextView>(R.id.privacyContentText5).text = getString(
            R.string.privacyContentText5,
            appName,
            "privacy@contact.example"
        )
        // Long press on the title copies the whole statement to the clipboard
        findViewById<TextView>(R.id.privacyTitle).setOnLongClickListener {
            // The order of this list sets the order of the copied text, so a new section must be
            // added both above and here.
            val list = listOf(
                findViewById<TextView>(R.id.privacyTitle),
                findViewById<TextView>(R.id.privacyDate),
                findViewById<TextView>(R.id.privacyDescription),
                findViewById<TextView>(R.id.privacyContentTitle2),
                findViewById<TextView>(R.id.privacyContentText2),
                findViewById<TextView>(R.id.privacyContentTitle3),
                findViewById<TextView>(R.id.privacyContentText3),
                findViewById<TextView>(R.id.privacyContentTitle4),
                findViewById<TextView>(R.id.privacyContentText4),
                findViewById<TextView>(R.id.privacyContentTitle5),
                findViewById<TextView>(R.id.privacyContentText5),
            ).map { it.text.toString() }
            // Every item gets a trailing newline, so the result ends with one; eleven items give
            // eleven line breaks.
            var content = ""
            for (item in list) {
                content += item + "\n"
            }
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(
                    "隐私政策",
                    content
                )
            )
            Toast.makeText(this@PrivacyStatementActivity, "复制成功", Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            true
        }
    }
}
