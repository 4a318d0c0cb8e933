/*
 * Wraps openLastReadPage as a no-argument callback, as handed to showMessage.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

internal class OpenLastReadPageAction(private val activity: BookReaderActivity) : () -> Unit {
    override fun invoke() {
        activity.openLastReadPage()
    }
}
