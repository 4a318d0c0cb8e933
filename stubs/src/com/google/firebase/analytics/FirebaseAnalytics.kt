// Stand-in for Firebase Analytics' FirebaseAnalytics: logged events are recorded in loggedEvents
// and sent nowhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(Pair(name, params))
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** Every event passed to [logEvent] as (name, params), in call order. */
        val loggedEvents: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
