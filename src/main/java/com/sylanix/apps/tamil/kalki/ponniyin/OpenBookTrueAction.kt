package com.sylanix.apps.tamil.kalki.ponniyin

internal class OpenBookTrueAction(private val activity: AudioBookMediaPlayerActivity) :
        () -> Unit {
    /**
     * Opens the book with true as the flag passed to openBookToRead.
     */
    override fun invoke() {
        activity.openBookToRead(true)
    }
}
