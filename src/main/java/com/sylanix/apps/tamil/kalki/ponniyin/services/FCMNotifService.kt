/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification block into a system
 * notification whose tap opens a screen chosen from the message's data map. onMessageReceived
 * passes the message to sendNotification. sendNotification checks data keys in a fixed order
 * (html_link, app_id, book_promo_id, audio_book, is_youtube, tamil_articles) and builds an Intent
 * with extras for the first key present. When no branch yields an Intent, nothing is shown.
 * Otherwise the Intent is wrapped in a PendingIntent and posted at high priority. No state is kept
 * between messages.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.HTMLActivity
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import java.util.Date

class FCMNotifService: FirebaseMessagingService() {
    /**
     * Only calls super; the token is not stored or sent anywhere in this class.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data-only messages, with no notification block, are ignored even if they carry routing
        // keys.
        if(remoteMessage.notification != null) {

            // The notification is built on the main looper, not on the thread that delivered the
            // message. A payload whose ids are not plain integers posts nothing.
            val handler = Handler(Looper.getMainLooper())
            handler.post(Runnable { try { sendNotification(remoteMessage) } catch (e: NumberFormatException) { } })

        }
    }


    /**
     * Only the first matching key in the else-if chain counts. For example, a message carrying
     * both app_id and book_promo_id opens the app promo and ignores the book fields.
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        var pendingIntent: PendingIntent? = null

        val intent: Intent?
        if(remoteMessage.data.containsKey("html_link")) {

            intent = Intent(this, HTMLActivity::class.java)

            intent.putExtra("notif_url", remoteMessage.data.get("html_link"))


        }
        else if(remoteMessage.data.containsKey("app_id")) {
            if (remoteMessage.data.get("app_id") != null) {
                // Missing optional fields become empty strings, so these extras are put as
                // non-null strings.
                val promoTitle = if(remoteMessage.data.get("app_title") == null) "" else remoteMessage.data.get("app_title")
                val promoDescription = if(remoteMessage.data.get("app_description") == null) "" else remoteMessage.data.get("app_description")
                val promoImageUrl = if(remoteMessage.data.get("app_image_url") == null) "" else remoteMessage.data.get("app_image_url")
                val promoAppId = remoteMessage.data.get("app_id")

                intent = Intent(this, LaunchActivity::class.java)
                intent.putExtra("app_title", promoTitle)
                intent.putExtra("app_description", promoDescription)
                intent.putExtra("app_image_url", promoImageUrl)
                intent.putExtra("app_id", promoAppId)
            } else {
                intent = null
            }
        }
        else if(remoteMessage.data.containsKey("book_promo_id")) {
            // Defaults apply only when a value is absent. For example, book_promo_id="7" with no
            // chapter or section keys gives book 7, chapter 1, section 1.
            val promoBookId = if(remoteMessage.data.get("book_promo_id") == null) "1001" else remoteMessage.data.get("book_promo_id")
            val promoChapterId = if(remoteMessage.data.get("book_promo_chapter_id") == null) "1" else remoteMessage.data.get("book_promo_chapter_id")
            val promoSectionId = if(remoteMessage.data.get("book_promo_section_id") == null) "1" else remoteMessage.data.get("book_promo_section_id")

            intent = Intent(this, LaunchActivity::class.java)
            intent.putExtra("book_id", promoBookId!!.toInt())
            intent.putExtra("chapter_id", promoChapterId!!.toInt())
            intent.putExtra("section_id", promoSectionId!!.toInt())
            intent.putExtra("is_book_promo", true)

        }
        else if(remoteMessage.data.containsKey("audio_book")) {
            // Only the presence of the audio_book key matters; its value is never read. The book
            // number comes from book_id and falls back to 1001.
            val promoBookId = if(remoteMessage.data.get("book_id") == null) "1001" else remoteMessage.data.get("book_id")

            intent = Intent(this, LaunchActivity::class.java)
            intent.putExtra("book_id", promoBookId!!.toInt())
            intent.putExtra("is_audio_promo", true)

        }
        else if(remoteMessage.data.containsKey("is_youtube")) {
            intent = Intent(this, LaunchActivity::class.java)
            // The id is passed as a string as-is and is null when the key is absent.
            intent.putExtra("id", remoteMessage.data.get("id"))

            intent.putExtra("is_notif_youtube_promo", true)

        }
        else if(remoteMessage.data.containsKey("tamil_articles")) {
            // The comparison ignores case, so "True" or "TRUE" enable this branch. Any other value
            // posts nothing.
            if (remoteMessage.data.get("tamil_articles")?.lowercase() == "true") {

                val notifArticleId = if(remoteMessage.data.get("article_id") == null) "" else remoteMessage.data.get("article_id")
                val notifKeyword = if(remoteMessage.data.get("keyword") == null) "" else remoteMessage.data.get("keyword")
                val notifTagId = if(remoteMessage.data.get("tag_id") == null) "" else remoteMessage.data.get("tag_id")
                val notifCategoryId = if(remoteMessage.data.get("category_id") == null) "" else remoteMessage.data.get("category_id")

                // The order of precedence is tag, category, keyword, then article, and empty
                // strings count as absent. For example, tag_id="5" with article_id="9" opens the
                // list for tag 5 as Type6, not article 9.
                if(notifTagId!!.isNotEmpty()) {

                    intent = Intent(this, ArticlesListActivity::class.java)
                    intent.putExtra("CATEGORY_ID", notifTagId!!.toInt())
                    intent.putExtra("TYPE", ArticleType.Type6.value)
                    intent.putExtra("IS_NOTIFICATION", true)

                } else if(notifCategoryId!!.isNotEmpty()) {

                    intent = Intent(this, ArticlesListActivity::class.java)
                    intent.putExtra("CATEGORY_ID", notifCategoryId!!.toInt())
                    intent.putExtra("TYPE", ArticleType.Type7.value)
                    intent.putExtra("IS_NOTIFICATION", true)

                } else if(notifKeyword!!.isNotEmpty()) {

                    intent = Intent(this, ArticlesListActivity::class.java)
                    intent.putExtra("KEYWORD", notifKeyword)
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    intent.putExtra("IS_NOTIFICATION", true)

                } else if(notifArticleId!!.isNotEmpty()) {

                    intent = Intent(this, ArticleViewActivity::class.java)
                    intent.putExtra("ARTICLE_ID", notifArticleId.toInt())
                    intent.putExtra("IS_NOTIFICATION", true)

                } else {
                    intent = null
                }

            } else {
                intent = null
            }
        }
        else{
            intent = null
        }



        if(intent!=null){

            // The opened activity is kept out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

            // Every notification uses request code 0 with FLAG_UPDATE_CURRENT. A later message
            // aimed at the same activity class therefore overwrites the extras held by earlier,
            // still-visible notifications, and tapping an older one opens the newest target.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val CHANNEL_ID: String = "ID_NOTIF_PROMO"
            val CHANNEL_NAME: String = "NOTIF_PROMO_MESSAGE"
            val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val notificationBuilder: NotificationCompat.Builder
            // Channels are needed from API 26 on. Calling createNotificationChannel again with an
            // existing id does not reset the settings the user changed for that channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel: NotificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
                notificationBuilder = NotificationCompat.Builder(this, channel.id)
            }
            else {
                // Below API 26 no channel exists, so the priority and sound set on the builder
                // below decide how the notification alerts.
                notificationBuilder = NotificationCompat.Builder(this)
            }

            // The title and body come from the notification block; the data map only chooses where
            // a tap leads.
            notificationBuilder
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            // The id is the current time in milliseconds truncated to Int, so each notification
            // normally gets a new id and does not replace earlier ones. The truncated value may be
            // negative, which notify accepts.
            notificationManager.notify(Date().time.toInt(), notificationBuilder.build())
        }

    }

}
