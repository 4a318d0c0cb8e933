package com.sylanix.apps.tamil.kalki.ponniyin

internal class DownloadFileFinishAction(private val activity: AudioBookMediaPlayerActivity) :
        () -> Unit {
    /**
     * Closes the player activity once the download message is dismissed.
     */
    override fun invoke() {
        activity.finish()
    }
}
