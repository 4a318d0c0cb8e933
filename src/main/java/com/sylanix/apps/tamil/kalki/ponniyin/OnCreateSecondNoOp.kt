package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Empty callback used where an action is required but nothing should happen.
 */
object OnCreateSecondNoOp : () -> Unit  {
    override fun invoke() {}
}
