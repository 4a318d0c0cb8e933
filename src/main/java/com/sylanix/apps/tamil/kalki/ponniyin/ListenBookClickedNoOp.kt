package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Empty callback used where a listen-book click action is required.
 */
object ListenBookClickedNoOp : () -> Unit  {
    override fun invoke() {}
}
