package com.sylanix.apps.tamil.kalki.ponniyin

/**
 * Callback wrapper so the rate-now menu action can be passed as a function.
 */
internal class RateNowAction(private val activity: BookReaderActivity) : () -> Unit {
    override fun invoke() = activity.rateNow(activity)
}
