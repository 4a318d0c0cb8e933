// Stand-in for Firebase Messaging's FirebaseMessaging: the token is a random id made once per
// process, and subscribed topics are recorded in subscribedTopics.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import java.util.Collections
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Task(deviceToken)

    /**
     * Always succeeds, unlike the real call, which can fail.
     */
    fun subscribeToTopic(topic: String): Task<Void?> {
        subscribedTopics.add(topic)
        return Task(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        /** The token handed out by [token] for the life of the process. */
        val deviceToken: String = UUID.randomUUID().toString()

        /** Every topic passed to [subscribeToTopic], in call order. */
        val subscribedTopics: MutableList<String> = Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
