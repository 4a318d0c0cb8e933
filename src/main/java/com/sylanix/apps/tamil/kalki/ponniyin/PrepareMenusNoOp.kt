package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Stateless callback that does nothing, used where a menu-prepare action is optional.
 */
internal object PrepareMenusNoOp : () -> Unit {
    override fun invoke() = Unit
}
