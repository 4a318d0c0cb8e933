/*
 * After the device boots, decides whether the hourly promo alarm should run. If the app was opened
 * within two days, it schedules a repeating broadcast to NotificationReceiver unless one is
 * already pending; otherwise it asks ReaderApplication to stop its wake-lock service.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.notif

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication

class BootReceiver : BroadcastReceiver() {

    private var app: ReaderApplication? = null
    private var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent!!.action != null && intent.action == Intent.ACTION_BOOT_COMPLETED) {
            this.context = context
            this.app = context?.applicationContext as? ReaderApplication
            // If the application is not a ReaderApplication this becomes Int.MAX_VALUE, which
            // takes the else branch, where app?. then does nothing.
            val lastOpenedDays = app?.noOfDaysSinceLastOpened ?: Int.MAX_VALUE
            android.util.Log.d("WHILOGS", "RECEIVER RUNNING with $lastOpenedDays")
            if (lastOpenedDays <= 2) startNotificationReceiver(context!!)
            else app?.stopWakeLockService(context!!)
        }
    }

    private fun startNotificationReceiver(context: Context) {
        val notifyIntent = Intent(context, NotificationReceiver::class.java)
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so non-null means the
        // alarm is already set; request code 0 and this intent must match the one created below.
        val isAlarmSet = PendingIntent.getBroadcast(context, 0,
            notifyIntent, PendingIntent.FLAG_NO_CREATE) != null

        if (!isAlarmSet) {
            val receiver = ComponentName(context, NotificationReceiver::class.java)
            val pm = context.packageManager

            pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

            val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val notifyPendingIntent = PendingIntent.getBroadcast(context, 0,
                notifyIntent, 0)
            // Fires right away, then about hourly; the system may shift inexact alarms, and the
            // wakeup type wakes the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, notifyPendingIntent)
        }
    }
}
