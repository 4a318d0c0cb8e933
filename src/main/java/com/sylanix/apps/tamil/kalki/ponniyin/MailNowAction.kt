package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Intent
import android.net.Uri

/**
 * Callback wrapper so the mail-now menu action can be passed as a function.
 */
internal class MailNowAction(private val activity: BookReaderActivity) : () -> Unit {
    override fun invoke() {
        val mailIntent = Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@reader.example", null))
        mailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Reg: " + activity.resources.getString(R.string.app_name) + " - Suggestions")
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        activity.startActivity(mailIntent)
    }
}
