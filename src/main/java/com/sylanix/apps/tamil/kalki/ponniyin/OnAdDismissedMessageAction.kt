package com.sylanix.apps.tamil.kalki.ponniyin

// Closing the reward result message needs no further action
internal object OnAdDismissedMessageAction : () -> Unit {
    /**
     * Does nothing; passed where a dialog expects a close action.
     */
    override fun invoke() {
    }
}
