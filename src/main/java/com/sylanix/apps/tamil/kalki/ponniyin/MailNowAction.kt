package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Callback wrapper so the mail-now menu action can be passed as a function.
 */
internal class MailNowAction(private val activity: BookReaderActivity) : () -> Unit {
    override fun invoke() = activity.mailNow(activity)
}
