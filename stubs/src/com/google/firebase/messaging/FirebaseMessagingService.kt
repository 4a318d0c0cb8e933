// Stand-in for Firebase Messaging's FirebaseMessagingService: a plain Service whose message and
// token hooks do nothing unless overridden. Nothing delivers messages here; a test calls
// onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    open fun onNewToken(token: String) {
    }
}
