package com.sylanix.apps.tamil.kalki.ponniyin

internal class OpenBookFalseAction(private val activity: AudioBookMediaPlayerActivity) :
        () -> Unit {
    /**
     * Opens the book with false as the flag passed to openBookToRead.
     */
    override fun invoke() {
        activity.openBookToRead(false)
    }
}
