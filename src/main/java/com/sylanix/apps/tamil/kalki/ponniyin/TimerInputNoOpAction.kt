package com.sylanix.apps.tamil.kalki.ponniyin

// Closing the invalid timer message needs no further action
internal object TimerInputNoOpAction : () -> Unit {
    /**
     * Does nothing; passed where a dialog expects a close action.
     */
    override fun invoke() {
    }
}
