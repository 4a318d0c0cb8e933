/*
 * Robolectric tests that drive the audio-book player activity against one real
 * AudioBookMediaPlayerService instance, whose media player is Robolectric's ShadowMediaPlayer fed
 * with fake media info for four chapter URLs. setUp creates the service and binds it for the
 * application, but intents started for the service are not delivered by Robolectric, so deliver
 * hands them over by hand and run calls it between main-looper tasks. The tests act through taps,
 * seeks and notification actions and then check the top-level player globals, the service's media
 * player, the notification and the latest dialog. The player and screen fields are set only by
 * open, so each test reaches open, directly or through playFromStore, before any helper that reads
 * them.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.FragmentBookMarkAudioBook
import com.sylanix.apps.tamil.kalki.ponniyin.services.AudioBookMediaPlayerService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import standin.StandInServer

/** A device whose player refuses any speed but the normal one. */
@Implements(MediaPlayer::class)
class SpeedRefusingPlayer : ShadowMediaPlayer() {
    /**
     * check throws IllegalStateException for every speed other than 1f, so the code under test
     * meets a player that fails on a changed speed.
     */
    @Implementation
    protected fun setPlaybackParams(params: PlaybackParams) = check(params.speed == 1f)
}

/** Jobs 18-22: the audio-book player, bound to its real service; Robolectric's media player plays. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioBookJobsTest {

    /**
     * The cast fails at construction if the test application is not a ReaderApplication.
     */
    private val app = RuntimeEnvironment.getApplication() as ReaderApplication
    /**
     * Created in setUp and never restarted, so every activity in a test talks to this one service
     * and its mediaPlayer.
     */
    private lateinit var service: AudioBookMediaPlayerService
    /**
     * Assigned by open each time, so after a second open the helpers act on the newest activity.
     */
    private lateinit var player: AudioBookMediaPlayerActivity
    private lateinit var screen: ActivityController<AudioBookMediaPlayerActivity>
    /**
     * These strings are compared with the global audioBookMediaPlayerState, and stopped is also
     * the value setUp resets it to.
     */
    private val playing = "mediaPlayerPlaying"
    private val paused = "mediaPlayerPaused"
    private val stopped = "mediaPlayerNotStarted"
    /** The player states the service went through during the last run. */
    private val states = mutableListOf<String>()

    /**
     * For example, url(2, 1) ends in 1006_2_1.mp3; setUp and loading register media info under
     * these same strings, so the data-source assertions compare equal values.
     */
    private fun url(section: Int, chapter: Int) = "https://audio-cdn.example/audio-book/tamil/1006/1006_${section}_$chapter.mp3"

    @Before
    fun setUp() {
        StandInServer.start()
        // The player globals are reset so each test starts with no chapter chosen, no timer
        // running and an empty chapter list.
        currentPlayingBookId = 0; currentPlayingSectionId = 0; currentPlayingChapterId = 0
        audioBookMediaPlayerState = stopped; isAudioBookMediaPlayerTimerActive = false; chaptersList = ArrayList()
        // Registers four chapters, sections 1 and 2 with chapters 1 and 2 each, each with a 300000
        // ms duration (shown as 05:00) and a 100 ms preparation delay.
        for (s in 1..2) for (c in 1..2)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(s, c)), ShadowMediaPlayer.MediaInfo(300000, 100))
        // Only created, not started: start commands reach it through deliver.
        service = Robolectric.buildService(AudioBookMediaPlayerService::class.java).create().get()
        // Binding any intent for this component returns this service's binder, so the activity
        // controls the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioBookMediaPlayerService::class.java), service.onBind(null))
    }

    /** Hands each intent started for the service to it once, as the platform does. */
    private fun deliver() {
        // nextStartedService removes each intent from the queue, and the identity check skips an
        // Intent object that was started more than once, so it reaches onStartCommand a single
        // time.
        val seen = mutableListOf<Intent>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (seen.none { it === intent }) service.onStartCommand(intent, 0, 1)
            seen += intent
        }
    }

    /** Runs the main looper task by task for the given time, delivering service starts between tasks. */
    private fun run(millis: Long = 1500) {
        // The deadline is fixed before the loop; only tasks scheduled at or before it run, so
        // later delayed tasks stay queued for the next run.
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        states.clear()
        deliver()
        // A next task time of zero means nothing is queued, which the range 1..end excludes, so
        // the loop ends when the queue empties or the next task lies past the deadline.
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) {
            looper.runOneTask()
            deliver()
            // A state is recorded only when it differs from the last one, so states lists
            // transitions, e.g. paused then buffering then playing.
            if (states.lastOrNull() != audioBookMediaPlayerState) states += audioBookMediaPlayerState
        }
        // Idles the rest of the time so the clock always moves by the full amount; if the last
        // task ran 200 ms into run(1500), another 1300 ms pass here.
        if (end > SystemClock.uptimeMillis()) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    private fun open(intent: Intent) {
        // setup takes the activity through create, start and resume before its views are read.
        screen = Robolectric.buildActivity(AudioBookMediaPlayerActivity::class.java, intent).setup()
        player = screen.get()
        // Loading ends either with a chapter list or with an error dialog that has an OK button,
        // so the wait covers both outcomes.
        waitUntil { chaptersList.isNotEmpty() || ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.okBtn) != null }
        run()
    }

    /** Listen on book 1006 in the store, then play. */
    private fun playFromStore(rewarded: Boolean) {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitUntil { app.getStoreVersionNo() == 11 } // the store update's dialog is up before the player's
        // Picks the first category whose page data holds an audio book, then finds book 1006's
        // index in it.
        val category = app.storeData.categories.first { c -> c.pageData.any { it is BookData && it.isAudioBook } }
        launch.listenBookClicked(category, category.pageData.indexOfFirst { it is BookData && it.id == 1006 })
        open(shadowOf(launch).nextStartedActivity)
        // The reward flag is set after the player opens and just before the play tap.
        app.isUserRewarded = rewarded
        click(R.id.view_play_pause_img_view)
    }

    private fun tap(view: View) {
        // performClick only queues any work the click posts; run then lets it and the service
        // starts it triggers complete.
        view.performClick()
        run()
    }

    private fun click(id: Int) = tap(player.findViewById(id))

    private fun seek(millis: Int) {
        val bar = player.findViewById<SeekBar>(R.id.view_media_player_seek_bar)
        // Setting progress from code does not call onStopTrackingTouch, so the listener is called
        // by hand; progress is in milliseconds, the same unit as position.
        bar.progress = millis
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        run()
    }

    private fun text(id: Int, view: View = player.window.decorView) = view.findViewById<TextView>(id).text.toString()
    private fun visible(id: Int) = player.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * State, section and chapter are compared as one list so a failure shows all three.
     */
    private fun at(section: Int, chapter: Int, state: String = playing) = assertEquals(
        listOf(state, section, chapter), listOf(audioBookMediaPlayerState, currentPlayingSectionId, currentPlayingChapterId))
    /**
     * The double-bang fails when the service has no media player yet.
     */
    private fun position() = service.mediaPlayer!!.currentPosition
    private fun chapterRow(index: Int) =
        player.findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).findViewHolderForAdapterPosition(index)!!.itemView
    private fun notification() = shadowOf(service).lastForegroundNotification
    /**
     * Reads the latest dialog of any kind, so it must be called while the wanted dialog is the
     * newest.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun press(button: Int) = tap(dialog().findViewById(button))

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun storeListenDownloadsTheBookListsChaptersAndPlaysTheFirst() {
        playFromStore(rewarded = false)
        // Listening from the store must leave the book's JSON under filesDir/1006 and list 1006 as
        // the only downloaded audio book.
        assertTrue(File(app.filesDir, "1006/1006.json").isFile && app.getDownloadedAudioBookIds().contentEquals(arrayOf(1006)))
        assertEquals(6, player.findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).adapter!!.itemCount)
        assertEquals("ஆலமரத்தடிப் பள்ளி 04 mins", text(R.id.view_chapter_title, chapterRow(2)) + " " + text(R.id.view_chapter_duration, chapterRow(2)))
        at(1, 1)
        assertEquals(DataSource.toDataSource(url(1, 1)), shadowOf(service.mediaPlayer).dataSource)
        assertEquals("05:00", text(R.id.view_media_player_total_time_txt_view))
        // Reads the notification's standard title and text extras, joined by a space.
        assertEquals("ஆற்றங்கரை நினைவுகள் விடியலின் ஓசை", notification().extras.let { "${it.getString("android.title")} ${it.getCharSequence("android.text")}" })
        screenshot(player, "audio-playing")
    }

    @Test
    fun controlsAndChapterTapsDriveTheService() {
        playFromStore(rewarded = true)
        // Five seconds of playback, so the backward jump below starts well past zero.
        run(5000)
        var before = position()
        click(R.id.view_30s_fw_img_view)
        // The jump adds 30000 ms, and up to 1600 ms more may play during the tap's 1500 ms run.
        assertTrue(position() - before in 30000..31600)
        before = position()
        click(R.id.view_30s_bw_img_view)
        // The same allowance in the other direction: -30000 ms plus at most 1600 ms of playback
        // gives -28400.
        assertTrue(position() - before in -30000..-28400)
        seek(100000)
        assertTrue(position() >= 100000)
        click(R.id.view_play_pause_img_view)
        assertEquals(paused, audioBookMediaPlayerState)
        // The speed button toggles between 1.15 and 1, and the new speed is kept on the
        // application.
        click(R.id.view_playback_speed_img_view)
        assertEquals(1.15f, app.audioBookMediaPlayerPlaybackSpeed)
        click(R.id.view_playback_speed_img_view)
        assertEquals(1f, app.audioBookMediaPlayerPlaybackSpeed)
        // Row 4 of the list is section 2, chapter 1.
        tap(chapterRow(4))
        at(2, 1)
        assertEquals(DataSource.toDataSource(url(2, 1)), shadowOf(service.mediaPlayer).dataSource)
    }

    @Test
    fun readerHeadphoneIconPlaysTheChapterBeingRead() {
        app.bookData = BookData(id = 1006, isAudioBook = true)
        app.userHasShownGestureHelp()
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, Intent(app, BookReaderActivity::class.java)
            .putExtra("BookId", 1006).putExtra("SectionId", 2).putExtra("ChapterId", 2)).setup().get()
        // settle is given time for the reader to finish layout before its menu is clicked.
        settle(300)
        reader.findViewById<View>(R.id.book_reader_menu_audio).performClick()
        open(shadowOf(reader).nextStartedActivity)
        run()
        at(2, 2)
    }

    @Test
    fun notificationButtonsReachTheServiceAndItsTapReopensThePlayer() {
        playFromStore(rewarded = true)
        // Sends the named action's PendingIntent and runs the looper so the service handles it.
        fun action(title: String) { notification().actions.first { it.title == title }.actionIntent.send(); run() }
        // A rewarded listener gets four actions, while the unrewarded case further down gets only
        // play and stop.
        assertEquals(listOf("previous", "play", "next", "stop"), notification().actions.map { it.title })
        action("play")
        assertEquals(paused, audioBookMediaPlayerState)
        action("next")
        at(1, 2)
        // The notification's content intent is fired and the last intent it saved opens a fresh
        // player.
        open(shadowOf(notification().contentIntent).savedIntents.last())
        assertEquals("ஆற்றங்கரை நினைவுகள் 05:00", text(R.id.view_media_player_boook_name_tv) + " " + text(R.id.view_media_player_total_time_txt_view))
        action("stop")
        // Stop must leave the state stopped and make the service stop itself.
        assertTrue(audioBookMediaPlayerState == stopped && shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun lastHeardResumesTheSavedChapterAtItsTime() {
        app.lastPlayedAudioBookId = 1006
        // Saves section 2, chapter 2 at 42000 ms as the book's last timing.
        app.setAudioBookLastTiming(1006, 2, 2, 42000)
        val launch = Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(app, LaunchActivity::class.java).putExtra("last_heard", "1")).setup().get()
        // The last_heard extra makes the launch screen start the player without further taps.
        waitUntil { shadowOf(launch).peekNextStartedActivity() != null }
        open(shadowOf(launch).nextStartedActivity)
        app.isUserRewarded = true
        click(R.id.view_play_pause_img_view)
        at(2, 2)
        // Playback resumes at or after the saved 42000 ms.
        assertTrue(position() >= 42000)
    }

    @Test
    fun bookTheServerLacksIsReportedAndThePlayerCloses() {
        app.audioBookData = BookData(id = 9999)
        open(Intent(app, AudioBookMediaPlayerActivity::class.java).putExtra("BookId", 9999)
            .putExtra("MediaPlayerIntentFrom", app.getAudioBookIntentFromLaunch()))
        assertEquals("மன்னிக்கவும்!", text(R.id.titleTxt, dialog()))
        press(R.id.okBtn)
        assertTrue(player.isFinishing)
    }

    private fun setTimer(minutesPosition: Int) {
        click(R.id.view_timer_linear_layout)
        // Selects a spinner position, not a minute count; run(100) lets the selection settle
        // before OK is pressed.
        dialog().findViewById<Spinner>(R.id.dialog_audio_book_media_player_timer_mins_input).setSelection(minutesPosition)
        run(100)
        press(R.id.btn_dialog_ok)
    }

    @Test
    fun sleepTimerCountsDownAndStopsPlayback() {
        playFromStore(rewarded = true)
        // The timings below fit a two-minute timer: after 50 s, 70 s remain and show as 1m, after
        // 90 s about 30 s remain and show as two-digit seconds, and after 123 s it has run out.
        setTimer(1)
        assertTrue(isAudioBookMediaPlayerTimerActive && visible(R.id.view_timer_progress))
        run(50000)
        assertEquals("1m", text(R.id.view_timer_time_remaining_txt))
        run(40000)
        assertTrue(text(R.id.view_timer_time_remaining_txt).matches(Regex("[0-9]{2}s")))
        run(33000)
        assertTrue(audioBookMediaPlayerState == stopped && !service.mediaPlayer!!.isPlaying)
        // Once the timer ends, its icon shows again and the countdown is hidden.
        assertTrue(visible(R.id.view_timer_image_view) && !visible(R.id.view_timer_progress))
    }

    @Test
    fun emptyTimerIsRefusedAndTappingARunningTimerSwitchesItOff() {
        playFromStore(rewarded = true)
        // Position 0 is refused with a message dialog and no timer is set.
        setTimer(0)
        assertEquals("குறைந்தது 2 நிமிடத்தைத் தேர்வுசெய்க.", text(R.id.messageTxt, dialog()))
        assertFalse(isAudioBookMediaPlayerTimerActive)
        press(R.id.okBtn)
        setTimer(1)
        // Tapping the timer area while it runs switches it off at once.
        click(R.id.view_timer_linear_layout)
        assertFalse(isAudioBookMediaPlayerTimerActive || visible(R.id.view_timer_progress))
        // 130 s is past the two minutes that would have stopped playback, yet it is still playing.
        run(130000)
        assertEquals(playing, audioBookMediaPlayerState)
    }

    private fun audioBookmarkRows(): RecyclerView {
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        // ViewPager2's FragmentStateAdapter tags the page for item 1 as f1, which is looked up
        // below once the page has settled.
        screen.findViewById<ViewPager2>(R.id.view_book_mark_view_pager).setCurrentItem(1, false)
        settle(300)
        return screen.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById(R.id.bookmarks_list_view)
    }

    @Test
    fun audioBookmarkIsListedWithItsTitlesAndOpensAtItsTime() {
        playFromStore(rewarded = true)
        tap(chapterRow(4))
        // About 20 s into section 2, chapter 1; moving to the previous chapter after bookmarking
        // must not change the saved time.
        run(20000)
        click(R.id.book_audio_menu_bookmark)
        click(R.id.view_previous_img_view)
        val time = app.getAudioBookMarks().single().timeInMilli
        // The bookmark time lies within the 20 s run, allowing for earlier runs and clock steps.
        assertTrue(time in 18000..21000)
        val row = audioBookmarkRows().getChildAt(0)
        assertEquals(listOf("ஆற்றங்கரை நினைவுகள்", "இரண்டாம் பாகம்: பயணம்", "நகரத்தை நோக்கி", "${time / 1000} Secs"), listOf(
            R.id.fragment_audio_book_title, R.id.fragment_audio_section_title, R.id.fragment_audio_chapter_title, R.id.fragment_audio_timing).map { text(it, row) })
        tap(row)
        press(R.id.btn_dialog_ok)
        open(shadowOf(row.context as BookmarkActivity).nextStartedActivity)
        at(2, 1)
        // The reopened player starts at the bookmark, ahead by at most one run of playback.
        assertTrue(position() - time in 0..1600)
    }

    @Test
    fun deletingAnAudioBookmarkKeepsTheOthers() {
        playFromStore(rewarded = true)
        click(R.id.book_audio_menu_bookmark)
        click(R.id.view_next_img_view)
        // Pausing keeps the position fixed, so the two bookmarks that follow share one place.
        click(R.id.view_play_pause_img_view)
        // paused, the same place is bookmarked twice: deleting one keeps its twin
        click(R.id.book_audio_menu_bookmark); click(R.id.book_audio_menu_bookmark)
        val rows = audioBookmarkRows()
        // Three rows: chapter 1 at its start, and the twin bookmarks in chapter 2.
        assertEquals(3, rows.adapter!!.itemCount)
        tap(rows.getChildAt(1))
        // In this dialog the cancel button deletes the bookmark; removing row 1 deletes one twin
        // and leaves [1, 2].
        press(R.id.btn_dialog_cancel)
        assertEquals(listOf(1, 2), app.getAudioBookMarks().map { it.chapterId })
        // Lets the list redraw before row 0 is read again.
        settle(300)
        tap(rows.getChildAt(0))
        press(R.id.btn_dialog_cancel)
        assertEquals(listOf(2), app.getAudioBookMarks().map { it.chapterId })
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun audioBookmarksPageAsTheSystemRecreatesItListsTheBookmarks() {
        val shelf = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get().supportFragmentManager
        // Instantiated through the fragment factory with no arguments, as the system does when it
        // recreates the page; with no bookmarks saved, the empty text shows.
        val page = shelf.fragmentFactory.instantiate(app.classLoader, FragmentBookMarkAudioBook::class.java.name)
        shelf.beginTransaction().add(android.R.id.content, page).commitNow()
        assertEquals(View.VISIBLE, page.requireView().findViewById<View>(R.id.bookmarks_not_available_text).visibility)
    }

    @Test
    fun breakFreeRewardLiftsTheAdGateForTwelveHours() {
        playFromStore(rewarded = false)
        assertEquals(listOf("play", "stop"), notification().actions.map { it.title })
        click(R.id.view_next_img_view)
        // an interstitial stands before the next chapter: playback pauses for it
        assertEquals(listOf(paused, "mediaPlayerBuffering", playing), states.drop(1))
        assertTrue(visible(R.id.toolbar_break_free_layout))
        click(R.id.toolbar_break_free_layout)
        press(R.id.btn_dialog_ok)
        assertEquals("வெற்றி", text(R.id.titleTxt, dialog()))
        assertTrue(app.isUserRewarded && !visible(R.id.toolbar_break_free_layout))
        click(R.id.view_play_pause_img_view)
        click(R.id.view_previous_img_view)
        assertEquals(listOf("mediaPlayerBuffering", playing), states.drop(1))
        assertEquals(listOf("previous", "play", "next", "stop"), notification().actions.map { it.title })
        // a restart reads the reward's time: 13 hours on, ads are back
        app.onCreate()
        assertTrue(app.isUserRewarded)
        // Moves the saved reward time back 13 hours, 46800000 ms, past the 12-hour limit of
        // 43200000 ms, so the next onCreate clears the reward.
        app.getSharedPreferences(AppPref, 0).edit().putLong(PrefAudioBookRewardedTimeStamp, app.getRewardedTimeStamp() - 13 * 3600000L).commit()
        app.onCreate()
        assertFalse(app.isUserRewarded)
    }

    @Test
    fun pauseThatMeetsTheAdBreakStaysPaused() {
        playFromStore(rewarded = true)
        // The reward is removed only after playback starts, so the ad break is due at the next
        // tap.
        app.isUserRewarded = false
        assertTrue(app.isAdsbreak)
        click(R.id.view_play_pause_img_view)
        assertEquals(paused, audioBookMediaPlayerState)
    }

    @Test
    fun readBookIconOpensTheReaderAtThePlayingChapter() {
        playFromStore(rewarded = true)
        click(R.id.view_next_img_view)
        click(R.id.book_audio_menu_read_book)
        // Even after cancel, the reader is started at the playing chapter, and the player is
        // paused.
        press(R.id.btn_dialog_cancel)
        val reader = shadowOf(player).nextStartedActivity
        assertEquals(BookReaderActivity::class.java.name, reader.component!!.className)
        assertEquals(listOf(1006, 1, 2), listOf("BookId", "SectionId", "ChapterId").map { reader.getIntExtra(it, 0) })
        assertEquals(paused, audioBookMediaPlayerState)
    }

    @Test
    fun chapterOrderAtTheEndsOfTheBook() {
        playFromStore(rewarded = true)
        click(R.id.view_previous_img_view)
        // Previous on the first chapter shows a toast and stays put.
        assertEquals("You are at the beginning of the chapter", ShadowToast.getTextOfLatestToast())
        at(1, 1)
        click(R.id.view_next_img_view); click(R.id.view_next_img_view)
        at(2, 1)
        click(R.id.view_previous_img_view)
        at(1, 2)
        click(R.id.view_next_img_view); click(R.id.view_next_img_view); click(R.id.view_next_img_view)
        assertEquals("You are at the end of the chapter", ShadowToast.getTextOfLatestToast())
        at(2, 2)
        // a chapter that ends runs on into the next, the last one into the first
        seek(299000)
        at(1, 1)
        // without the reward, playback stops at the next chapter, saved from its start
        app.isUserRewarded = false
        seek(299000)
        at(1, 2, stopped)
        // The saved timing reads section, chapter and time in milliseconds, here 1, 2 and 0.
        assertEquals("1-2-0", app.getAudioBookLastTiming(1006))
    }

    @Test
    @Config(shadows = [SpeedRefusingPlayer::class])
    fun aSpeedThePlayerRefusesIsNotKept() {
        playFromStore(rewarded = true)
        player.findViewById<View>(R.id.view_playback_speed_img_view).performClick()
        // Runs tasks only until the speed change queues a service start, so the refused speed is
        // checked before anything else runs.
        while (shadowOf(app).peekNextStartedService() == null) shadowOf(Looper.getMainLooper()).runOneTask()
        deliver()
        assertEquals(1f, app.audioBookMediaPlayerPlaybackSpeed)
        run()
        assertTrue(service.mediaPlayer!!.isPlaying)
        // a saved speed the player refuses does not keep the next chapter from playing
        app.audioBookMediaPlayerPlaybackSpeed = 1.15f
        click(R.id.view_next_img_view)
        at(1, 2)
        assertTrue(service.mediaPlayer!!.isPlaying)
    }

    /**
     * Replaces the media info of section 1, chapter 1 with a new preparation delay; -1 keeps it
     * from ever finishing preparation.
     */
    private fun loading(millis: Int) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(1, 1)), ShadowMediaPlayer.MediaInfo(300000, millis))

    @Test
    fun aChapterThatFailsOrIsStoppedWhileLoadingStaysStopped() {
        loading(-1)
        playFromStore(rewarded = true)
        // Reports an I/O error while the chapter is still preparing, which must leave it stopped.
        shadowOf(service.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        at(1, 1, stopped)
        loading(5000)
        click(R.id.view_play_pause_img_view)
        // Stop arrives before the 5000 ms preparation ends, and the 6000 ms run lets preparation
        // end, yet the player stays stopped.
        notification().actions.first { it.title == "stop" }.actionIntent.send()
        run(6000)
        at(1, 1, stopped)
    }

    @Test
    fun leavingThePlayerWhileItBuffersShowsNoLaterAlert() {
        loading(-1)
        playFromStore(rewarded = true)
        // The player is paused, stopped and destroyed while the chapter never finishes loading,
        // then 12 s pass without a poor-internet popup.
        screen.pause().stop().destroy()
        run(12000)
        assertFalse(player.isPoorInternetPopupShowing)
    }
}
