// Stand-in for Firebase Messaging's RemoteMessage: a data map and an optional notification with
// title and body, both given to the public constructor.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
