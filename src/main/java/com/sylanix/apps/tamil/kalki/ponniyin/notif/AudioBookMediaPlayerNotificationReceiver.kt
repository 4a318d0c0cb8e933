/*
 * Relays a notification action to AudioBookMediaPlayerService: the broadcast's action string,
 * possibly null, goes into the MediaPlayerActionKeyValue extra and the service is started with it.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.notif

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sylanix.apps.tamil.kalki.ponniyin.services.AudioBookMediaPlayerService

class AudioBookMediaPlayerNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val mediaPlayerIntent = Intent(context, AudioBookMediaPlayerService::class.java)
        mediaPlayerIntent.putExtra("MediaPlayerActionKeyValue", intent?.action)
        context!!.startService(mediaPlayerIntent)
    }
}
