package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Stateless callback that does nothing, used when reset is declined.
 */
internal object ResetSettingsNoOp : () -> Unit  {
    override fun invoke() = Unit
}
