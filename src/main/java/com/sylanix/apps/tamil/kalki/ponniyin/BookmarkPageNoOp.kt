package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Stateless callback that does nothing; passed where a bookmark-page action is expected but none
 * is wanted.
 */
internal object BookmarkPageNoOp : () -> Unit  {
    override fun invoke() = Unit
}
