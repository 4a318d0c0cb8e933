package com.sylanix.apps.tamil.kalki.ponniyin

// Closing the bookmark message needs no further action
internal object BookmarkAudioAction : () -> Unit {
    /**
     * Does nothing; passed where a dialog expects a close action.
     */
    override fun invoke() {
    }
}
