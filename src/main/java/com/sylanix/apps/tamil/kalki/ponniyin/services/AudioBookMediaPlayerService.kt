/*
 * Runs audiobook playback as a foreground service that streams one chapter at a time with a single
 * MediaPlayer and keeps a media-style notification in step with it. Commands arrive as start
 * intents whose extra names an action, and bound screens receive progress and state through an
 * optional delegate. The book, section and chapter ids, the player state string and the
 * sleep-timer counters are package-level variables, so screens see them too. Each chapter starts
 * through reset, a new data source and prepareAsync, and the prepared listener resumes from the
 * saved position. A one-second main-thread tick saves progress and enforces the sleep timer.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.services

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.View

import androidx.core.app.NotificationCompat

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.sylanix.apps.tamil.kalki.ponniyin.AudioBookMediaPlayerActivity
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.audioBookMediaPlayerEndTimer
import com.sylanix.apps.tamil.kalki.ponniyin.audioBookMediaPlayerState
import com.sylanix.apps.tamil.kalki.ponniyin.audioBookMediaPlayerTotalPlayedTime
import com.sylanix.apps.tamil.kalki.ponniyin.currentPlayingAudioBookChapterName
import com.sylanix.apps.tamil.kalki.ponniyin.currentPlayingBookId
import com.sylanix.apps.tamil.kalki.ponniyin.currentPlayingChapterId
import com.sylanix.apps.tamil.kalki.ponniyin.currentPlayingSectionId
import com.sylanix.apps.tamil.kalki.ponniyin.getChapterCount
import com.sylanix.apps.tamil.kalki.ponniyin.getCurrentPlayingAudioBookName
import com.sylanix.apps.tamil.kalki.ponniyin.isAudioBookMediaPlayerTimerActive
import com.sylanix.apps.tamil.kalki.ponniyin.sectionsCount
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.AudioBookMediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.notif.AudioBookMediaPlayerNotificationReceiver

/**
 * Bound clients reach this instance through MyBinder.services and attach themselves with
 * setCallback. The state string cycles through mediaPlayerNotStarted, mediaPlayerBuffering,
 * mediaPlayerPlaying and mediaPlayerPaused, and most commands check it before touching the player.
 */
class AudioBookMediaPlayerService : Service() {

    /**
     * Position in the current chapter in milliseconds. Every assignment, including the
     * once-a-second tick, is pushed to the delegate, and the prepared listener seeks to this
     * value. A new chapter therefore resumes at zero unless a caller sets a saved timing first.
     */
    var currentMediaPlayerTime: Int = 0
        set(value) {
            field = value
            audioBookMediaPlayerDelegate?.updateOnGoingTime(field)
        }

    /**
     * Chapter length in milliseconds, taken from the player once it is prepared and set to 0 when
     * a chapter ends without auto-advance or fails. The delegate's updateTotalTime receives no
     * value, so it must read this field back.
     */
    var totalMediaPlayTimer: Int = 0
        set(value) {
            field = value
            audioBookMediaPlayerDelegate?.updateTotalTime()
        }

    private val mBinder: IBinder = MyBinder()

    /**
     * Null while no screen is bound, so every call through it is a safe no-op in that case.
     */
    var audioBookMediaPlayerDelegate: AudioBookMediaPlayerDelegate? = null
    private lateinit var audioManager: AudioManager
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    private lateinit var audioFocusRequest: AudioFocusRequest

    var mediaPlayer: MediaPlayer? = null
    val imageLoader: ImageLoader = ImageLoader.getInstance()

    /**
     * Set when the user pauses and cleared on resume, so that regaining audio focus does not
     * restart audio that the user stopped on purpose.
     */
    private var isMediaPlayerManuallyPaused: Boolean = false
    private lateinit var mediaPlayerRunnable: Runnable
    private lateinit var mediaPlayerHandler: Handler

    /**
     * Lazy because the init block runs in the constructor, before the service is attached to its
     * application. The listeners set up there only read app when they fire later.
     */
    private val app: ReaderApplication by lazy {
        application as ReaderApplication
    }

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var notificationLargeIcon: Bitmap

    /** Takes a loaded book cover as the notification icon. A failed load keeps the old icon. */
    private val coverListener = object : SimpleImageLoadingListener() {
        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
            if (loadedImage != null) notificationLargeIcon = loadedImage
        }
    }

    init {
        // The player and all its listeners are created once per service instance and reused for
        // every chapter. Each chapter change goes through reset, so none of these listeners is
        // ever registered a second time.
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setOnCompletionListener {
            mediaPlayer.reset()
            // Move on to the next chapter, wrapping around to the very first one
            if (currentPlayingChapterId < getChapterCount(currentPlayingSectionId)) {
                currentPlayingChapterId += 1
            } else if (currentPlayingSectionId < sectionsCount) {
                currentPlayingSectionId += 1
                currentPlayingChapterId = 1
            } else {
                currentPlayingChapterId = 1
                currentPlayingSectionId = 1
            }
            currentMediaPlayerTime = 0
            // Only a rewarded user gets continuous playback. Otherwise the next chapter is
            // selected but left unstarted, an ad break is flagged, and its saved timing is set to
            // 0, so the next play begins at the start.
            if (app.isUserRewarded) {
                startMediaPlayerWithNewSource()
            } else {

                audioBookMediaPlayerState = "mediaPlayerNotStarted"
                app.isAdsbreak = true
                showNotification()

                totalMediaPlayTimer = 0
                app.setAudioBookLastTiming(
                    currentPlayingBookId,
                    currentPlayingSectionId,
                    currentPlayingChapterId,
                    0
                )
                audioBookMediaPlayerDelegate?.updatePlayButton()
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener and auto-advance. The chapter goes back to not started, so play
        // loads it again.
        mediaPlayer.setOnErrorListener { _, _, _ ->
            totalMediaPlayTimer = 0
            audioBookMediaPlayerState = "mediaPlayerNotStarted"
            showNotification()
            audioBookMediaPlayerDelegate?.updatePlayButton()
            true
        }
        // Turns the buffered percentage into milliseconds for the seek bar, e.g. a 600000 ms
        // chapter at 25 percent gives (600000 / 100) * 25 = 150000.
        mediaPlayer.setOnBufferingUpdateListener { mp, percent ->
            audioBookMediaPlayerDelegate?.updateBufferingStatus((mp.duration / 100) * percent)
        }
        // Returning true marks every info event as handled. Only the two buffering events change
        // the state the UI shows.
        mediaPlayer.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                audioBookMediaPlayerState = "mediaPlayerBuffering"
                audioBookMediaPlayerDelegate?.updatePlayButton()
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                audioBookMediaPlayerState = "mediaPlayerPlaying"
                audioBookMediaPlayerDelegate?.updatePlayButton()
            }
            true
        }
        mediaPlayer.setOnPreparedListener {
            // The state is still mediaPlayerBuffering here, set by startMediaPlayerWithNewSource,
            // so setPlayBackSpeed applies the saved speed but skips its own state update. Start
            // comes before seekTo so the resume position in currentMediaPlayerTime is applied to a
            // started player.
            setPlayBackSpeed(app.audioBookMediaPlayerPlaybackSpeed)
            it.start()
            it.seekTo(currentMediaPlayerTime)
            totalMediaPlayTimer = it.duration
            audioBookMediaPlayerState = "mediaPlayerPlaying"
            showNotification()
            audioBookMediaPlayerDelegate?.updatePlayButton()
        }
        this.mediaPlayer = mediaPlayer
    }

    override fun onCreate() {
        super.onCreate()

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaSession = MediaSessionCompat(this, "playerAudio")

        // Starts the per-second tick as soon as the service exists. It keeps running in every
        // state until onDestroy removes it.
        activateHandler()

        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener {
            when (it) {
                // Full volume is restored after any ducking. Playback only resumes if the user did
                // not pause manually, and resumeMediaPlayer also requires the paused state.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    mediaPlayer?.setVolume(1F, 1F)
                    if (!isMediaPlayerManuallyPaused) {
                        resumeMediaPlayer()
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    pauseMediaPlayer()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    pauseMediaPlayer()
                }
                // When another app only needs the audio briefly, playback continues at one tenth
                // of the volume instead of pausing.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    if (mediaPlayer!!.isPlaying) {
                        mediaPlayer!!.setVolume(.1f, .1f)
                    }
                }
            }
        }

        // Placeholder cover until coverListener supplies the book's image. It must be set before
        // showNotification, which reads it.
        notificationLargeIcon = BitmapFactory.decodeResource(resources, R.drawable.no_image)

        // The first showNotification calls startForeground, so the service is promoted to the
        // foreground as soon as it is created, even before anything plays.
        showNotification()

        // This request is the one releaseAudioFocus abandons on API 26 and later. It is only built
        // there, which matches the version check in releaseAudioFocus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(playbackAttributes)
                .setWillPauseWhenDucked(false)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .build()
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return MyBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action arrives as a string extra and is matched against the control constants held
        // by the application. An intent without that extra matches no branch and is ignored.
        when (intent?.extras?.getString("MediaPlayerActionKeyValue")) {
            app.getAudioBookControlPlayPause() -> onPlayClicked()
            app.audioBookControlStop -> onStopClicked()
            app.getAudioBookControlPlayNext() -> onPlayNextClicked()
            app.getAudioBookControlPlayPrevious() -> onPlayPreviousClicked()
            app.getAudioBookControlPlayNewChapter() -> {
                playNewChapter(
                    intent!!.extras!!.getInt("BookId", app.lastPlayedAudioBookId),
                    intent.extras!!.getInt("SectionId", 1),
                    intent.extras!!.getInt("ChapterId", 1),
                    intent.extras!!.getInt("MediaPlayerLastPlayedTiming", 0)
                )
            }
            app.audioBookControl30SForward -> {
                skipForwardOrBackward(false)
            }
            app.audioBookControl30SBackWard -> {
                skipForwardOrBackward(true)
            }
            app.audioBookControlPlaybackSpeed -> {
                // Toggles between exactly two speeds: normal goes to 1.15, and any other stored
                // speed goes back to 1.
                setPlayBackSpeed(if (app.audioBookMediaPlayerPlaybackSpeed == 1F) 1.15F else 1F)
            }
            app.audioBookControlSeeking -> {
                onSeekTo(intent?.extras?.getInt("SeekToPosition", 0))
            }
            app.audioBookControlInitMediaData -> {
                initMediaData(
                    intent!!.extras!!.getInt("BookId", -1),
                    intent.extras!!.getInt("SectionId", 1),
                    intent.extras!!.getInt("ChapterId", 1),
                    intent.extras!!.getInt("MediaPlayerLastPlayedTiming", 0)
                )
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    /**
     * Selects a chapter without loading it: the player is cleared, an ad break is flagged and the
     * state becomes not started, so the next play loads the chapter from lastPlayedTiming. Picking
     * the chapter that is already current changes nothing.
     */
    private fun initMediaData(
        clickedBookId: Int, clickedSectionId: Int,
        clickedChapterId: Int, lastPlayedTiming: Int
    ) {
        if (clickedBookId != currentPlayingBookId || clickedSectionId != currentPlayingSectionId
            || clickedChapterId != currentPlayingChapterId
        ) {
            // stop is only valid on a player that has a source, so a player that was never started
            // is left alone.
            if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
                mediaPlayer?.stop()
                mediaPlayer?.reset()
            }
            app.isAdsbreak = true
            currentPlayingBookId = clickedBookId
            currentPlayingChapterId = clickedChapterId
            currentPlayingSectionId = clickedSectionId
            currentMediaPlayerTime = lastPlayedTiming
            audioBookMediaPlayerState = "mediaPlayerNotStarted"
        }
    }

    /**
     * Unlike initMediaData, this starts streaming the chosen chapter right away from
     * lastPlayedTiming. It does nothing if that chapter is already current.
     */
    private fun playNewChapter(
        clickedBookId: Int, clickedSectionId: Int,
        clickedChapterId: Int, lastPlayedTiming: Int
    ) {
        if (clickedBookId != currentPlayingBookId || clickedSectionId != currentPlayingSectionId
            || clickedChapterId != currentPlayingChapterId
        ) {
            currentPlayingBookId = clickedBookId
            currentPlayingChapterId = clickedChapterId
            currentPlayingSectionId = clickedSectionId
            currentMediaPlayerTime = lastPlayedTiming
            startMediaPlayerWithNewSource()
            // The cover is fetched in the background. startMediaPlayerWithNewSource has already
            // posted the notification with the previous icon, so the new cover appears on the
            // first showNotification call after it has loaded.
            imageLoader.loadImage(
                "https://books-cdn.example/books/store/tamil/" +
                        "${currentPlayingBookId}.png", coverListener
            )
            audioBookMediaPlayerDelegate?.updateRecyclerViewAdapter()
        }
    }

    /**
     * Steps back across section boundaries, e.g. section 3, chapter 1 goes to the last chapter of
     * section 2. Section 1, chapter 1 only shows a toast. The position is reset to 0 even in that
     * case.
     */
    private fun onPlayPreviousClicked() {
        currentMediaPlayerTime = 0
        if (currentPlayingChapterId > 1) {
            currentPlayingChapterId -= 1
            startMediaPlayerWithNewSource()
        } else if (currentPlayingSectionId > 1) {
            currentPlayingSectionId -= 1
            currentPlayingChapterId = getChapterCount(currentPlayingSectionId)
            startMediaPlayerWithNewSource()
        } else {
            audioBookMediaPlayerDelegate?.showToast("You are at the beginning of the chapter")
        }
    }

    /**
     * Mirror of onPlayPreviousClicked but, unlike the completion listener, it stops at the last
     * chapter of the last section instead of wrapping.
     */
    private fun onPlayNextClicked() {
        currentMediaPlayerTime = 0
        if (currentPlayingChapterId < getChapterCount(currentPlayingSectionId)) {
            currentPlayingChapterId += 1
            startMediaPlayerWithNewSource()
        } else if (currentPlayingSectionId < sectionsCount) {
            currentPlayingSectionId += 1
            currentPlayingChapterId = 1
            startMediaPlayerWithNewSource()
        } else {
            audioBookMediaPlayerDelegate?.showToast("You are at the end of the chapter")
        }
    }

    /**
     * Seeks 30 s and clamps to the chapter. Example: backward from 12000 ms gives 0; forward from
     * 590000 ms in a 600000 ms chapter gives 600000. The clamped value is also stored, so the UI
     * shows it at once.
     */
    private fun skipForwardOrBackward(isBackward: Boolean) {
        if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
            var currentPos = mediaPlayer!!.currentPosition
            if (isBackward) {
                //30s backward
                currentPos = (currentPos - 30000).coerceAtLeast(0)
                mediaPlayer?.seekTo(currentPos)
            } else {
                //30s forward
                currentPos = (currentPos + 30000).coerceAtMost(mediaPlayer!!.duration)
                mediaPlayer?.seekTo(currentPos)
            }
            currentMediaPlayerTime = currentPos
        }
    }

    /**
     * Ignored until a chapter has been loaded, since seeking needs a player with a source.
     */
    private fun onSeekTo(newPos: Int?) {
        if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
            mediaPlayer?.seekTo(newPos!!)
        }
    }

    /**
     * Only acts once a chapter has a source. Speed control needs API 23; on older versions the
     * speed is neither applied nor stored.
     */
    private fun setPlayBackSpeed(speed: Float) {
        if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
                        mediaPlayer?.playbackParams = PlaybackParams().setSpeed(speed)
                        app.audioBookMediaPlayerPlaybackSpeed = speed
                        audioBookMediaPlayerDelegate?.updatePlaybackSpeedButton()
                    }
                }
            } catch (e: Exception) {
                // A refused speed leaves the player as it was, at the normal speed, and its state
                // unchanged.
                app.audioBookMediaPlayerPlaybackSpeed = 1F
                audioBookMediaPlayerDelegate?.updatePlaybackSpeedButton()
                return
            }

            // After a successful change, a player that is not buffering is marked playing and the
            // notification and play button are refreshed.
            if (audioBookMediaPlayerState != "mediaPlayerBuffering") {
                audioBookMediaPlayerState = "mediaPlayerPlaying"
                showNotification()
                audioBookMediaPlayerDelegate?.updatePlayButton()
            }
        }
    }

    /**
     * Leaves the shared state as not started with the sleep timer off, drops the notification and
     * ends the service, so onDestroy then clears the ids.
     */
    private fun onStopClicked() {
        if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
        } else if (audioBookMediaPlayerState == "mediaPlayerBuffering") {
            // reset also cancels a prepare still in progress, so the chapter does not start later
            mediaPlayer?.reset()
        }
        audioBookMediaPlayerState = "mediaPlayerNotStarted"
        audioBookMediaPlayerDelegate?.updatePlayButton()
        audioBookMediaPlayerTotalPlayedTime = 0
        isAudioBookMediaPlayerTimerActive = false
        stopForeground(true)
        stopSelf()
    }

    /**
     * Buffering has no branch here, so a press during loading does nothing. Starting and resuming
     * both need audio focus, and a refused request leaves the player as it was.
     */
    private fun onPlayClicked() {
        when (audioBookMediaPlayerState) {
            "mediaPlayerPlaying" -> {
                isMediaPlayerManuallyPaused = true
                pauseMediaPlayer()
            }
            "mediaPlayerNotStarted" -> {
                if (isAudioFocusGained()) {
                    startMediaPlayerWithNewSource()
                    imageLoader.loadImage(
                        "https://books-cdn.example/books/store/tamil/" +
                                "${currentPlayingBookId}.png", coverListener
                    )
                }
            }
            "mediaPlayerPaused" -> {
                if (isAudioFocusGained()) {
                    resumeMediaPlayer()
                }
            }
        }
    }

    private fun showNotification() {
        val notificationIntent = Intent(this, LaunchActivity::class.java)

        // Book id 0 means no book is selected yet, e.g. right after onCreate or after onDestroy.
        val notificationContentTitle: String = if (currentPlayingBookId == 0) {
            "Loading"
        } else {
            getCurrentPlayingAudioBookName(app, currentPlayingBookId)
        }

        val chapterDisplayIntent = Intent(this, AudioBookMediaPlayerActivity::class.java)
        chapterDisplayIntent.putExtra(
            "MediaPlayerIntentFrom",
            app.audioBookIntentFromNotification
        )

        // Tapping the notification opens LaunchActivity with AudioBookMediaPlayerActivity on top.
        // The extra tells that screen it was opened from the notification.
        val pendingIntent = PendingIntent.getActivities(
            this, 0, arrayOf(notificationIntent, chapterDisplayIntent),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Broadcast for the play/pause action
        val playPauseIntent = Intent(this, AudioBookMediaPlayerNotificationReceiver::class.java)
            .setAction(app.getAudioBookControlPlayPause())
        // The broadcast intents share request code 0 but carry different actions, so each gets its
        // own PendingIntent rather than replacing the others.
        val playPausePendingIntent =
            PendingIntent.getBroadcast(this, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Broadcast for the previous action
        val previousIntent = Intent(this, AudioBookMediaPlayerNotificationReceiver::class.java)
            .setAction(app.getAudioBookControlPlayPrevious())
        val previousPendingIntent =
            PendingIntent.getBroadcast(this, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Broadcast for the next action
        val nextIntent = Intent(this, AudioBookMediaPlayerNotificationReceiver::class.java)
            .setAction(app.getAudioBookControlPlayNext())
        val nextPendingIntent =
            PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val metaData = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, notificationContentTitle)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    currentPlayingAudioBookChapterName
                )
                .build()
            mediaSession.setMetadata(metaData)
        }

        val stopIntent = Intent(this, AudioBookMediaPlayerNotificationReceiver::class.java)
            .setAction(app.audioBookControlStop)
        val stopPendingIntent =
            PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this, app.audioBookChannelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setLargeIcon(notificationLargeIcon)
            .setContentTitle(notificationContentTitle)
            .setContentText(currentPlayingAudioBookChapterName)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setShowWhen(false)
        // Before playback only a stop action is shown. Previous and next are offered only to
        // rewarded users.
        if (audioBookMediaPlayerState == "mediaPlayerNotStarted") {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "stop", stopPendingIntent)
                .setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.sessionToken)
                )
        } else {
            if (app.isUserRewarded) {
                builder.addAction(
                    android.R.drawable.ic_media_previous,
                    "previous",
                    previousPendingIntent
                )
            }
            builder.addAction(
                if (audioBookMediaPlayerState == "mediaPlayerBuffering" || audioBookMediaPlayerState == "mediaPlayerPlaying") android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                "play", playPausePendingIntent
            )
            if (app.isUserRewarded) {
                builder.addAction(android.R.drawable.ic_media_next, "next", nextPendingIntent)
            }
            // Compact view shows the play/pause action. With previous, play, next and stop its
            // index is 1; with only play and stop it is 0.
            builder.addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "stop",
                stopPendingIntent
            ).setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(if (app.isUserRewarded) 1 else 0)

                    .setMediaSession(mediaSession.sessionToken)
            )
        }
        // Always uses id 1, so each call replaces the same foreground notification instead of
        // adding another.
        startForeground(1, builder.build())
    }

    /**
     * The state becomes buffering before loading so the notification and play button show loading
     * at once. The prepared listener later starts playback and seeks to currentMediaPlayerTime.
     */
    private fun startMediaPlayerWithNewSource() {
        audioBookMediaPlayerDelegate?.updateRecyclerViewAdapter()
        audioBookMediaPlayerState = "mediaPlayerBuffering"
        showNotification()
        audioBookMediaPlayerDelegate?.updatePlayButton()

        // reset returns the player to its idle state, which setDataSource requires, and drops any
        // chapter that was playing or still preparing.
        mediaPlayer?.reset()
        // The stream path comes from the ids, e.g. book 3, section 2, chapter 7 gives 3/3_2_7.mp3.
        mediaPlayer?.setDataSource(
            "https://audio-cdn.example/audio-book/tamil/$currentPlayingBookId/${currentPlayingBookId}_${currentPlayingSectionId}_${currentPlayingChapterId}.mp3"

        )
        mediaPlayer?.prepareAsync()
    }

    /**
     * Only a paused player can be resumed, and only when audio focus is granted again.
     */
    private fun resumeMediaPlayer() {
        if (
            audioBookMediaPlayerState == "mediaPlayerPaused"
            && isAudioFocusGained()
        ) {
            isMediaPlayerManuallyPaused = false
            mediaPlayer?.start()
            audioBookMediaPlayerState = "mediaPlayerPlaying"
            showNotification()

            audioBookMediaPlayerDelegate?.updatePlayButton()
        }
    }

    private fun pauseMediaPlayer() {
        if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
            mediaPlayer?.pause()
            audioBookMediaPlayerState = "mediaPlayerPaused"
            showNotification()

            audioBookMediaPlayerDelegate?.updatePlayButton()
        }
    }

    /**
     * Requests focus anew on every call and returns true only for an immediate grant. Delayed
     * grants are not accepted, so a delayed answer counts as refused. Before API 26 it asks for
     * full focus on the music stream; from API 26 on it builds a new transient request with the
     * same listener.
     */
    private fun isAudioFocusGained(): Boolean {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val result: Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()

            val focusRequest: AudioFocusRequest =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()

            audioManager.requestAudioFocus(focusRequest)
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun activateHandler() {
        mediaPlayerHandler = Handler(Looper.getMainLooper())
        // Runs every 1000 ms on the main thread, the thread the player's listeners are set up on.
        // It only acts while playing, so paused or loading time does not count.
        mediaPlayerRunnable = object : Runnable {
            override fun run() {
                if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
                    currentMediaPlayerTime = mediaPlayer!!.currentPosition
                    // Counts playing time for the sleep timer in whole ticks. Example: an end
                    // timer of 1800000 stops playback after 1800 playing ticks, about 30 minutes.
                    audioBookMediaPlayerTotalPlayedTime += 1000

                    //  update Last Played Timings
                    app.setAudioBookLastTiming(
                        currentPlayingBookId,
                        currentPlayingSectionId,
                        currentPlayingChapterId,
                        mediaPlayer!!.currentPosition
                    )

                    if (isAudioBookMediaPlayerTimerActive) {
                        audioBookMediaPlayerDelegate?.updateTimerStatus()
                        if (audioBookMediaPlayerTotalPlayedTime >= audioBookMediaPlayerEndTimer) {
                            onStopClicked()
                        }
                    }
                }
                // Reposts itself in every state. Only removeCallbacks in onDestroy ends the loop.
                mediaPlayerHandler.postDelayed(this, 1000)
            }
        }
        mediaPlayerHandler.post(mediaPlayerRunnable)
    }

    /**
     * Passing null detaches the current screen. Afterwards all updates go nowhere until another
     * delegate is set.
     */
    fun setCallback(callbacks: AudioBookMediaPlayerDelegate?) {
        audioBookMediaPlayerDelegate = callbacks
    }

    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }

    /**
     * Removing the app from recents also ends playback and the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released and nulled first, then the tick is removed, so no later tick
        // reads a released player.
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        releaseAudioFocus()
        mediaSession.release()
        // The book id is saved before it is cleared below. Setting currentMediaPlayerTime to 0
        // also tells any still-attached delegate.
        app.lastPlayedAudioBookId = currentPlayingBookId
        currentMediaPlayerTime = 0
        audioBookMediaPlayerTotalPlayedTime = 0
        currentPlayingBookId = 0
        currentPlayingChapterId = 0
        currentPlayingSectionId = 0
        isAudioBookMediaPlayerTimerActive = false
        audioBookMediaPlayerState = "mediaPlayerNotStarted"
    }

    /**
     * Hands bound clients the running service itself, so they can call setCallback and read its
     * fields directly.
     */
    inner class MyBinder : Binder() {
        val services: AudioBookMediaPlayerService
            get() = this@AudioBookMediaPlayerService
    }
}
