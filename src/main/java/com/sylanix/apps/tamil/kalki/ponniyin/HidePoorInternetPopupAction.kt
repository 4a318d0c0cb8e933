package com.sylanix.apps.tamil.kalki.ponniyin

internal class HidePoorInternetPopupAction(private val activity: AudioBookMediaPlayerActivity) :
        () -> Unit {
    /**
     * Clears the flag so the poor internet popup can be shown again later.
     */
    override fun invoke() {
        activity.isPoorInternetPopupShowing = false
    }
}
