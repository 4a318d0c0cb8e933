package com.sylanix.apps.tamil.kalki.ponniyin

// Closing the message needs no further action
internal object ShowRewardedAdsSecondNoOpAction : () -> Unit {
    /**
     * Does nothing; passed where a dialog expects a close action.
     */
    override fun invoke() {
    }
}
