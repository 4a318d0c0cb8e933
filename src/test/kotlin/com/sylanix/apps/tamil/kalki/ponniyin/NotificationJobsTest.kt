/*
 * Robolectric tests of how pushes, launch extras, boot and alarm broadcasts, and shortcuts reach
 * their screens. tap sends a RemoteMessage to FCMNotifService and returns the tap intent of the
 * one notification it posts. routed starts LaunchActivity with extras and returns the single
 * screen it starts. The tests check which key wins when several are present, that unusable pushes
 * post nothing, how BootReceiver and NotificationReceiver arm or switch off the hourly alarm
 * depending on how many days ago the app was last opened, and what the first start registers.
 * atHour shifts the default time zone so that the hour-of-day checks run at a chosen wall-clock
 * time.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.CustomDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.MessageDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.PromoAppDialog
import com.sylanix.apps.tamil.kalki.ponniyin.notif.BootReceiver
import com.sylanix.apps.tamil.kalki.ponniyin.notif.NotificationReceiver
import com.sylanix.apps.tamil.kalki.ponniyin.services.FCMNotifService
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPendingIntent
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {

    private val app = RuntimeEnvironment.getApplication() as ReaderApplication
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so each read returns the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * The preference file that the last-read and last-opened entries below are written to.
     */
    private val prefs = app.getSharedPreferences("sylanix.reader.pref", 0)
    private val page = "https://files.example/page.html"

    /** Delivers a push message to the service; the posted notification's tap intent, or null. */
    private fun tap(data: Map<String, String>, withNotification: Boolean = true): Intent? {
        // Cancels earlier notifications so that singleOrNull sees only the one posted for this
        // message.
        notifications.cancelAll()
        // the platform replaces the extras of the shared PendingIntent; Robolectric would merge them
        ShadowPendingIntent.reset()
        val service = Robolectric.buildService(FCMNotifService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data, if (withNotification) RemoteMessage.Notification("title", "body") else null))
        // Runs the work posted to the main looper so that the notification is posted before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Returns null when nothing was posted. The tests for unusable pushes check for exactly
        // that.
        val posted = shadowOf(notifications).allNotifications.singleOrNull() ?: return null
        assertEquals("title", shadowOf(posted).contentTitle)
        return shadowOf(posted.contentIntent).savedIntent
    }

    private fun launch(intent: Intent): LaunchActivity =
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get().also { settle(300) }

    private fun extras(vararg pairs: Pair<String, String>) =
        Intent(app, LaunchActivity::class.java).apply { pairs.forEach { putExtra(it.first, it.second) } }

    /**
     * Each returned intent is removed from the shadow, so a later call sees only newer starts.
     */
    private fun opened(activity: Activity): List<Intent> = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /** The one screen that launching with these extras opens. */
    private fun routed(intent: Intent): Intent = opened(launch(intent)).single()

    /**
     * Asserts the target class, then returns the same intent so that its extras can be checked in
     * the same chain.
     */
    private fun Intent.opens(target: Class<*>): Intent = also { assertEquals(target.name, component!!.className) }

    private fun openedDaysAgo(days: Int) =
        prefs.edit().putLong("AppLastOpenedDate", Date().time - days * DAY - HOUR).commit()

    private fun enabled(receiver: Class<*>) =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, receiver))

    /** Runs the block with the default time zone set so that the wall clock reads hour:30. */
    private fun atHour(hour: Int, block: () -> Unit) {
        val saved = TimeZone.getDefault()
        // The offset moves local time to hour:30, normalised to ±12 h. For hour 18 at 23:00 UTC:
        // 18.5 h - 23 h = -4.5 h; -4.5 + 24 + 12 = 31.5, 31.5 mod 24 = 7.5, 7.5 - 12 = -4.5 h.
        // This is at most 43,200,000 ms, so toInt does not overflow.
        val offset = ((hour * HOUR + HOUR / 2 - System.currentTimeMillis() % DAY) % DAY + DAY + DAY / 2) % DAY - DAY / 2
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "test"))
        // The real time zone is restored even if the block throws.
        try { block() } finally { TimeZone.setDefault(saved) }
    }

    @Test
    fun pushedWebPageOpensInHtmlActivity() {
        // html_link opens HTMLActivity, and its WebView loads that exact URL.
        val intent = tap(mapOf("html_link" to page))!!.opens(HTMLActivity::class.java)
        val html = Robolectric.buildActivity(HTMLActivity::class.java, intent).setup().get()
        assertEquals(page, shadowOf(html.findViewById<WebView>(R.id.web_view_html)).lastLoadedUrl)
    }

    @Test
    fun pushedPromosOpenTheirScreensThroughLaunchActivityOnce() {
        // A promo with a title, text and image opens LaunchActivity, which then shows
        // PromoAppDialog with that title.
        launch(tap(mapOf("app_id" to "com.example.app", "app_title" to "Promo", "app_description" to "d",
            "app_image_url" to "https://promo-cdn.example/promo/a.png"))!!.opens(LaunchActivity::class.java))
        val promo = ShadowDialog.getShownDialogs().filterIsInstance<PromoAppDialog>().single()
        assertEquals("Promo", promo.findViewById<TextView>(R.id.dialog_promo_app_title).text.toString())

        // For the packaged book, a book promo goes straight to the reader at the given chapter. A
        // store book id such as 1007 opens its preview instead.
        val book = routed(tap(mapOf("book_promo_id" to "$PackagedBookId", "book_promo_chapter_id" to "2"))!!)
        assertEquals(PackagedBookId, book.opens(BookReaderActivity::class.java).getIntExtra("BookId", 0))
        assertEquals(2, book.getIntExtra("ChapterId", 0))
        // the service reads the audio key under the name LaunchActivity reads it
        val audio = routed(tap(mapOf("audio_book" to "true", "book_id" to "1001"))!!)
        assertEquals(1001, audio.opens(AudioBookMediaPlayerActivity::class.java).getIntExtra("BookId", 0))
        // A YouTube push builds a watch URL from the id.
        assertEquals("https://www.youtube.com/watch?v=abc", routed(tap(mapOf("is_youtube" to "true", "id" to "abc"))!!).dataString)
    }

    @Test
    fun pushedArticlesOpenTheirListOrArticle() {
        val list = tap(mapOf("tamil_articles" to "true", "category_id" to "4"))!!.opens(ArticlesListActivity::class.java)
        // A category id opens the article list as Type7.
        assertEquals(ArticleType.Type7.value, list.getIntExtra("TYPE", 0))
        assertEquals(4, list.getIntExtra("CATEGORY_ID", 0))
        val article = tap(mapOf("tamil_articles" to "true", "article_id" to "5"))!!.opens(ArticleViewActivity::class.java)
        assertEquals(5, article.getIntExtra("ARTICLE_ID", 0))
    }

    @Test
    fun launchExtrasAreRoutedToTheirScreens() {
        assertEquals(page, routed(extras("html_link" to page)).opens(HTMLActivity::class.java).getStringExtra("notif_url"))
        // a promo without its title, text and image opens the other-apps screen
        routed(extras("app_id" to "com.example.app")).opens(PromotionalActivity::class.java)
        val preview = routed(extras("book_promo_id" to "1007", "book_promo_chapter_id" to "3")).opens(BookPreviewActivity::class.java)
        assertEquals(3, preview.getIntExtra("ChapterId", 0))
        // The preview is flagged as a promo, and app.bookData is set to book 1007.
        assertTrue(preview.getBooleanExtra("IS_BOOK_PROMO", false))
        assertEquals(1007, app.bookData?.id)
        assertEquals(1001, routed(extras("audio_book" to "true", "book_id" to "1001")).opens(AudioBookMediaPlayerActivity::class.java).getIntExtra("BookId", 0))
        assertEquals("https://www.youtube.com/watch?v=abc", routed(extras("is_youtube" to "true", "id" to "abc")).dataString)
        assertEquals(5, routed(extras("tamil_articles" to "true", "article_id" to "5")).opens(ArticleViewActivity::class.java).getIntExtra("ARTICLE_ID", 0))
    }

    @Test
    fun articleKeysWinTagThenCategoryThenKeywordThenArticle() {
        // "TRUE" in capitals is also accepted. Removing one key at a time shows the order: tag,
        // then category, then keyword.
        val all = mapOf("tamil_articles" to "TRUE", "tag_id" to "3", "category_id" to "4", "keyword" to "k", "article_id" to "5")
        val tag = tap(all)!!
        assertEquals(listOf(ArticleType.Type6.value, 3), listOf(tag.getIntExtra("TYPE", 0), tag.getIntExtra("CATEGORY_ID", 0)))
        val category = tap(all - "tag_id")!!
        assertEquals(listOf(ArticleType.Type7.value, 4), listOf(category.getIntExtra("TYPE", 0), category.getIntExtra("CATEGORY_ID", 0)))
        val keyword = tap(all - "tag_id" - "category_id")!!.opens(ArticlesListActivity::class.java)
        // A keyword opens the list as Type8 and passes the keyword as the KEYWORD extra.
        assertEquals(listOf<Any?>(ArticleType.Type8.value, "k"), listOf(keyword.getIntExtra("TYPE", 0), keyword.getStringExtra("KEYWORD")))

        // Launch extras follow the same order. With article_id removed, the tag still wins.
        val launched = routed(extras(*(all - "article_id").toList().toTypedArray())).opens(ArticlesListActivity::class.java)
        assertEquals(listOf(ArticleType.Type6.value, 3), listOf(launched.getIntExtra("TYPE", 0), launched.getIntExtra("CATEGORY_ID", 0)))
    }

    @Test
    fun pushesThatNameNothingPostNothing() {
        // A false flag posts nothing, even when a tag is present. A true flag with no id, or an
        // unknown key, also posts nothing.
        assertNull(tap(mapOf("tamil_articles" to "false", "tag_id" to "3")))
        assertNull(tap(mapOf("tamil_articles" to "true")))
        assertNull(tap(mapOf("other" to "x")))
        // data-only messages are dropped
        assertNull(tap(mapOf("html_link" to page), withNotification = false))
    }

    @Test
    fun anIdThatIsNoNumberPostsAndOpensNothing() {
        // A book id that is not a number posts no notification. The same id in launch extras opens
        // no screen.
        assertNull(tap(mapOf("book_promo_id" to "12a")))
        assertTrue(opened(launch(extras("book_promo_id" to "12a"))).isEmpty())
    }

    @Test
    fun promoKeyWinsOverTheLaterKeysAtLaunch() {
        // app_id is checked before html_link and the YouTube keys.
        routed(extras("app_id" to "com.example.app", "html_link" to page, "is_youtube" to "true", "id" to "abc"))
            .opens(PromotionalActivity::class.java)
    }

    @Test
    fun acceptedStoreUpdateDoesNotOpenTheLaunchScreenAgain() {
        StandInServer.start()
        // Launches with the bookmarks shortcut while a store update is offered. After the update
        // is accepted, the store is at version 11 and bookmarks were opened only once.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, extras("book_marks" to "")).setup().get()
        val newBooks = { ShadowDialog.getShownDialogs().filterIsInstance<CustomDialog>().firstOrNull { it.isShowing } }
        assertTrue(waitUntil { newBooks() != null })
        newBooks()!!.findViewById<Button>(R.id.maybeDialogBtn).performClick()
        settle(500)
        assertEquals(11, app.storeData.version)
        opened(activity).single().opens(BookmarkActivity::class.java)
    }

    @Test
    fun bootRearmsTheHourlyAlarm() {
        // Records an open now, so the boot falls within the two-day window.
        app.setAppOpened()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarm = alarms.single()
        // The alarm repeats hourly, targets NotificationReceiver, and enables that receiver.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        shadowOf(alarm.operation).savedIntent.opens(NotificationReceiver::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabled(NotificationReceiver::class.java))
    }

    @Test
    fun bootLeavesTheAlarmOffForOtherBroadcastsAndAfterTwoDays() {
        app.setAppOpened()
        // A broadcast other than boot-completed schedules nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCALE_CHANGED))
        assertTrue(alarms.isEmpty())
        // Three days after the last open, boot schedules nothing and BootReceiver is disabled.
        openedDaysAgo(3)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms.isEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(BootReceiver::class.java))
    }

    @Test
    fun alarmPostsTheDayOneAndDayTwoPromosThenSwitchesOff() {
        // At 18:30 local time, day 1 and day 2 each post their own promo, linking to that app's
        // store id.
        atHour(18) {
            for ((days, title, appId) in listOf(Triple(1, "Ludo Classic", "com.sylanix.apps.ludoorg"), Triple(2, "Tamil Calendar", "com.sylanix.apps.tamil.calendar"))) {
                notifications.cancelAll()
                openedDaysAgo(days)
                NotificationReceiver().onReceive(app, Intent())
                val posted = shadowOf(notifications).allNotifications.single()
                assertEquals(title, shadowOf(posted).contentTitle)
                assertTrue(shadowOf(posted.contentIntent).savedIntent.dataString!!.endsWith("id=$appId"))
            }
        }
        notifications.cancelAll()
        // On day 3 nothing is posted and NotificationReceiver switches itself off.
        openedDaysAgo(3)
        NotificationReceiver().onReceive(app, Intent())
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabled(NotificationReceiver::class.java))
    }

    @Test
    fun alarmShowsNothingOutsideTheEighteenthHourOrOnDayZero() {
        // At 17:30 nothing is posted, and on day 0 at 18:30 nothing is posted either. The receiver
        // is left in its default state.
        atHour(17) { openedDaysAgo(1); NotificationReceiver().onReceive(app, Intent()) }
        atHour(18) { openedDaysAgo(0); NotificationReceiver().onReceive(app, Intent()) }
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, enabled(NotificationReceiver::class.java))
    }

    @Test
    fun shortcutsOpenLastReadLastHeardAndBookmarks() {
        // Saves a last-read book and chapter under the keys the shortcut reads.
        prefs.edit().putInt("LastReadBookId", PackagedBookId).putInt("LastReadChapterId", 3).commit()
        val read = routed(extras("last_read" to "")).opens(BookReaderActivity::class.java)
        assertEquals(listOf(PackagedBookId, 3), listOf(read.getIntExtra("BookId", 0), read.getIntExtra("ChapterId", 0)))
        app.lastPlayedAudioBookId = 1001
        assertEquals(1001, routed(extras("last_heard" to "")).opens(AudioBookMediaPlayerActivity::class.java).getIntExtra("BookId", 0))
        routed(extras("book_marks" to "")).opens(BookmarkActivity::class.java)
        // the first shortcut key wins
        routed(extras("book_marks" to "", "last_read" to "")).opens(BookReaderActivity::class.java)
    }

    @Test
    fun lastReadShortcutWithNothingReadSaysSo() {
        val activity = launch(extras("last_read" to ""))
        assertTrue(opened(activity).isEmpty())
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<MessageDialog>()
            .any { it.findViewById<TextView>(R.id.titleTxt).text.toString() == "No last read page" })
    }

    @Test
    fun firstStartStoresTheTokenSubscribesTopicsAndArmsTheAlarm() {
        // subscribedTopics holds topics from earlier launches too, so only the entries added after
        // this size are compared.
        val before = FirebaseMessaging.subscribedTopics.size
        launch(extras())
        assertEquals(listOf("TamilReaderV1", "PonniyinSelvanV1", "TamilArticlesV1", "TamilAudioV1", "TamilKalkiV1"),
            FirebaseMessaging.subscribedTopics.drop(before))
        // The device token is saved in the app.
        assertEquals(FirebaseMessaging.deviceToken, app.fcmDeviceToken)
        shadowOf(alarms.single().operation).savedIntent.opens(NotificationReceiver::class.java)
        // a later start subscribes no more
        launch(extras())
        // The second start adds none to the five topics subscribed by the first.
        assertEquals(before + 5, FirebaseMessaging.subscribedTopics.size)
    }

    private companion object {
        /**
         * Milliseconds in an hour and in a day, used by openedDaysAgo and atHour.
         */
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}
