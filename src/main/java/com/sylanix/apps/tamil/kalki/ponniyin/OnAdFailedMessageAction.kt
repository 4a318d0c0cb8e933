package com.sylanix.apps.tamil.kalki.ponniyin

// Closing the ad failure message needs no further action
internal object OnAdFailedMessageAction : () -> Unit {
    /**
     * Does nothing; passed where a dialog expects a close action.
     */
    override fun invoke() {
    }
}
