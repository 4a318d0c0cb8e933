package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Callback wrapper so the more-apps menu action can be passed as a function.
 */
internal class MoreAppsAction(private val activity: BookReaderActivity) : () -> Unit {
    override fun invoke() = activity.moreApps(activity)
}
