/*
 * Shows a home list of articles loaded as JSON and runs an in-page audio player for the audio
 * items in that list. fetchArticles parses the response into ArticlesData, and showArticlesList
 * hands the list to ArticlesHomeAdapter. The adapter calls back into articleClicked to open list
 * or detail screens, and into onPlay to bind each audio row's play button. Playback uses one
 * MediaPlayer whose state is tracked as NOT_STARTED, PAUSED or PLAYING. A main-looper handler
 * ticks every second to move the seek bar and store the position per audio file id in
 * ReaderApplication, and playback resumes from that stored position. Audio focus must be granted
 * before a start or resume, and later focus changes pause, duck, resume or stop the player.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.httpGetJSON
import com.sylanix.apps.tamil.kalki.ponniyin.milliSecondsToMinutesAndSeconds
import java.net.HttpURLConnection

/**
 * The fragment implements both delegates, so the adapter reports taps and binds play buttons
 * through this one instance.
 */
class ArticlesHomeFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {
    /**
     * Play button of the row whose audio is loaded. onPlay sets it, and start, stop and completion
     * swap its icon between the speaker and red play drawables.
     */
    private var mediaPlayerPlayBtn: ImageView? = null

    private lateinit var app: ReaderApplication

    /**
     * Reassigned on every focus request in isAudioFocusGained and reused by releaseAudioFocus.
     */
    lateinit var audioManager: AudioManager

    /**
     * Stays null until the first successful fetch. currentArticlePosition indexes into it, and
     * every fetch replaces it with a new list.
     */
    private var articles: MutableList<ArticlesData>? = null

    // Media player stuff
    private lateinit var mediaPlayerHandler: Handler
    /**
     * Lets callers avoid posting a second ticking runnable, or removing callbacks from a handler
     * that was never created.
     */
    private var isMediaPlayerHandlerRunning = false
    /**
     * Read by the AUDIOFOCUS_GAIN branch to decide whether regaining focus should resume playback.
     */
    var isMediaPlayerManuallyPaused = false
    /**
     * activateHandler(true) replaces this with a new runnable each time, so the old runnable must
     * be removed first or it keeps ticking.
     */
    private lateinit var mediaPlayerRunnable: Runnable
    /**
     * Built only on API 26 and above. The same object is passed both to request focus and to
     * abandon it.
     */
    lateinit var audioFocusRequest: AudioFocusRequest
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener

    // Current article position
    private var currentArticlePosition = 0

    private lateinit var rootView: View
    private var isArticleHome = true

    // MediaPlayer stuff
    private var mediaPlayer: MediaPlayer? = null
    /**
     * PLAYING is set only in the prepared listener, not when startMediaPlayer is called, so the
     * state stays NOT_STARTED while a player is preparing. Pause sets PAUSED, resume sets PLAYING,
     * and stop, completion and errors return it to NOT_STARTED.
     */
    private var MEDIA_PLAYER_NOT_STARTED = 0
    private var MEDIA_PLAYER_PAUSED = 1
    private var MEDIA_PLAYER_PLAYING = 2
    private var mediaPlayerState = MEDIA_PLAYER_NOT_STARTED

    //Resources
    private lateinit var media_player_icon_close: ImageView
    private lateinit var articles_home_list: RecyclerView
    private lateinit var media_player_layout: LinearLayout
    private lateinit var media_player_icon_play_pause: ImageView
    private lateinit var media_player_icon_restart: ImageView
    private lateinit var media_player_icon_play_back_speed: ImageView
    private lateinit var media_player_seek_bar: SeekBar
    private lateinit var article_home_media_player_title: TextView
    private lateinit var article_home_media_player_total_length: TextView
    private lateinit var article_home_media_player_current_length: TextView
    private lateinit var fragment_category_article_search_btn: ImageView
    private lateinit var media_player_10s_backward: ImageView
    private lateinit var media_player_10s_forward: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_articles_home, container, false)

        // Every view is looked up once here. The listeners below and the media methods rely on
        // these lateinit fields being set before they run.
        media_player_icon_close = rootView.findViewById(R.id.media_player_icon_close)
        media_player_icon_play_back_speed =
            rootView.findViewById(R.id.media_player_icon_play_back_speed)
        media_player_icon_play_pause = rootView.findViewById(R.id.media_player_icon_play_pause)
        media_player_icon_restart = rootView.findViewById(R.id.media_player_icon_restart)
        media_player_seek_bar = rootView.findViewById(R.id.media_player_seek_bar)
        media_player_10s_backward = rootView.findViewById(R.id.media_player_10s_backward)
        media_player_10s_forward = rootView.findViewById(R.id.media_player_10s_forward)
        articles_home_list = rootView.findViewById(R.id.articles_home_list)
        media_player_layout = rootView.findViewById(R.id.media_player_layout)
        article_home_media_player_title =
            rootView.findViewById(R.id.article_home_media_player_title)
        article_home_media_player_total_length =
            rootView.findViewById(R.id.article_home_media_player_total_length)
        article_home_media_player_current_length =
            rootView.findViewById(R.id.article_home_media_player_current_length)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)

        // The application, the first fetch and every listener are set up only while a host
        // activity is attached.
        activity?.let { context ->
            app = context.application as ReaderApplication
            fetchArticles(context)

            // The dialog callback opens the list screen with the typed keyword and Type8, the same
            // extras articleClicked sends for a Type8 item.
            fragment_category_article_search_btn.setOnClickListener {
                val dialog = SearchDialog(context)
                dialog.show()
                dialog.setDialog(
                    "\u0ba4\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0ba4\u0bc7\u0b9f\u0bc1\u0ba4\u0bb2\u0bcd \u0bb5\u0bbe\u0bb0\u0bcd\u0ba4\u0bcd\u0ba4\u0bc8\u0baf\u0bc8 \u0b86\u0b99\u0bcd\u0b95\u0bbf\u0bb2\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bcd \u0ba4\u0bb0\u0bb5\u0bc1\u0bae\u0bcd",
                    "India",
                    { searchText ->
                        val intent = Intent(context, ArticlesListActivity::class.java)
                        intent.putExtra("KEYWORD", searchText)
                        intent.putExtra("TYPE", ArticleType.Type8.value)
                        startActivityForResult.launch(intent)
                    }
                )
            }

            // Closing the bar tears the player down completely rather than pausing it.
            media_player_icon_close.setOnClickListener {
                stopMediaPlayer()
            }


            // PlaybackParams needs API 23, so the speed and restart buttons are hidden below it
            // and the 10-second skip buttons are shown instead. From API 23 up it is the other way
            // round.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                media_player_icon_play_back_speed.visibility = GONE
                media_player_icon_restart.visibility = GONE
            } else {
                media_player_10s_backward.visibility = GONE
                media_player_10s_forward.visibility = GONE

                // The speed lives in the application, so the icon shows whatever speed an earlier
                // screen left. Any value other than these three leaves the layout's default icon.
                when (app.mediaPlayerPlayBackSpeed) {
                    1.0f -> {
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                    }
                    1.1f -> {
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                    }
                    1.2f -> {
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                    }
                }
            }

            media_player_icon_play_pause.setOnClickListener {
                handleMediaButtonActions()
            }

            // Only the player and the bar are rewound; the next handler tick stores the new
            // position.
            media_player_icon_restart.setOnClickListener {
                mediaPlayer?.seekTo(0)
                media_player_seek_bar.progress = 0
            }

            // Works from the stored position, which the handler refreshes once a second. For
            // example, a stored 25000 ms seeks to 15000 ms, and the bar follows. This needs
            // articles to be loaded.
            media_player_10s_backward.setOnClickListener {
                val lastPlayedTiming =
                    app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!)
                val seekValue = lastPlayedTiming - 10000

                mediaPlayer?.seekTo(seekValue)
                media_player_seek_bar.progress = seekValue
            }

            // Mirrors the backward button. A stored 25000 ms seeks to 35000 ms.
            media_player_10s_forward.setOnClickListener {
                val lastPlayedTiming =
                    app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!)
                val seekValue = lastPlayedTiming + 10000

                mediaPlayer?.seekTo(seekValue)
                media_player_seek_bar.progress = seekValue
            }

            // Cycles the speed only while a player is loaded, 1.0 → 1.1 → 1.2 → 1.0, updates the
            // icon, then applies the speed to the live player.
            media_player_icon_play_back_speed.setOnClickListener {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    when (app.mediaPlayerPlayBackSpeed) {
                        1.0f -> {
                            app.mediaPlayerPlayBackSpeed = 1.1f
                            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                        }
                        1.1f -> {
                            app.mediaPlayerPlayBackSpeed = 1.2f
                            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                        }
                        1.2f -> {
                            app.mediaPlayerPlayBackSpeed = 1.0f
                            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                        }
                    }

                    setPlayBackSpeed()
                }
            }

            //Audio Focus
            audioFocusChangeListener =
                AudioManager.OnAudioFocusChangeListener { focusChange ->
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            // Focus returning resumes only a loaded player whose last pause did
                            // not set the manual-pause flag.
                            if (!isMediaPlayerManuallyPaused && mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                                resumeMediaPlayer()
                            }
                            // Restores full volume after a ducked loss, whether or not playback
                            // resumed.
                            mediaPlayer?.setVolume(1.0f, 1.0f)
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            // A pause for a transient loss is not manual, so focus gain resumes.
                            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                                pauseMediaPlayer()
                                isMediaPlayerManuallyPaused = false
                            }
                        }
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            // Ducks to 10% volume instead of pausing. After completion there is
                            // no player.
                            if (mediaPlayer?.isPlaying == true) {
                                mediaPlayer?.setVolume(0.1f, 0.1f)
                            }
                        }
                        // A permanent loss releases the player and abandons focus, as the close
                        // button does.
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            stopMediaPlayer()
                        }
                    }
                }

            // On API 26 and above, focus is requested as AUDIOFOCUS_GAIN_TRANSIENT through one
            // prebuilt request without delayed gain. Below API 26, isAudioFocusGained passes the
            // listener straight to the legacy call with AUDIOFOCUS_GAIN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .build()

                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setWillPauseWhenDucked(false)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build()
            }
        }

        return rootView
    }

    /**
     * Clears the application's isArticleViewed flag each time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        app.isArticleViewed = false
    }

    /**
     * The callback checks isAdded, so a response that arrives after the fragment is detached is
     * dropped. Non-200 or empty responses leave the current list untouched. Items whose integer
     * type ArticleType.of cannot map (it returns null) are skipped, so positions in the new list
     * can differ from those in the JSON array.
     */
    private fun fetchArticles(activity: FragmentActivity) {
        val url = "https://api.articles-service.example/articles/home"

        httpGetJSON(activity, url) { success, status, jsonResponse, responseArray ->
            if (isAdded && success && status == HttpURLConnection.HTTP_OK) {
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    val articlesData = jsonResponse.getJSONArray("home")
                    this.articles = ArrayList()
                    for (i in 0 until articlesData.length()) {
                        val articleJson = articlesData.getJSONObject(i)
                        val articleType = ArticleType.of(articleJson.getInt("type"))

                        if (articleType != null) {
                            this.articles?.add(ArticlesData(articleType).apply { setData(articleJson) })
                        }
                    }

                    showArticlesList(activity)
                }
            }
        }
    }

    /**
     * Same flow as fetchArticles, but it reads the "articles" array and forces every item to
     * Type100 regardless of its JSON fields.
     */
    private fun fetchTrendingArticles(activity: FragmentActivity) {
        val url = "https://api.articles-service.example/articles/trends"

        httpGetJSON(activity, url) { success, status, jsonResponse, responseArray ->
            if (isAdded && success && status == HttpURLConnection.HTTP_OK) {
                if (jsonResponse != null && jsonResponse.length() > 0) {
                    val articlesData = jsonResponse.getJSONArray("articles")
                    this.articles = ArrayList()
                    for (i in 0 until articlesData.length()) {
                        val articleJson = articlesData.getJSONObject(i)
                        val articleType = ArticleType.of(ArticleType.Type100.value)

                        if (articleType != null) {
                            this.articles?.add(ArticlesData(articleType).apply { setData(articleJson) })
                        }
                    }

                    showArticlesList(activity)
                }
            }
        }
    }

    /**
     * If articles is null the adapter is null, and the list is cleared.
     */
    private fun showArticlesList(activity: FragmentActivity) {
        val adapter = articles?.let { ArticlesHomeAdapter(app, it as MutableList<ArticlesData?>, activity, this, this) }

        articles_home_list.adapter = adapter
        // The recycled pool keeps zero holders for the view type numbered Type15.value, so rows of
        // that type are never handed back out from the pool.
        articles_home_list.recycledViewPool
            .setMaxRecycledViews(ArticleType.Type15.value, 0)
    }

    /**
     * Registered in a property initializer so registration happens while the fragment is being
     * constructed, as the Activity Result API requires. On every return from a launched screen,
     * whatever the result, it asks the host LaunchActivity to show an ad, so the host must be a
     * LaunchActivity.
     */
    val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            (activity as LaunchActivity).showArticleAd()
        }

    /**
     * Types 6, 7, 13 and 14 open the list screen by CATEGORY_ID, Type8 opens it by KEYWORD, and
     * every other type opens the article view by ARTICLE_ID. All of them go through
     * startActivityForResult.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        when (type) {
            ArticleType.Type6 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult.launch(intent)
            }
            ArticleType.Type7 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult.launch(intent)
            }
            ArticleType.Type8 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("KEYWORD", searchString)
                intent.putExtra("TYPE", type.value)
                startActivityForResult.launch(intent)
            }
            ArticleType.Type13 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult.launch(intent)
            }
            ArticleType.Type14 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult.launch(intent)
            }
            else -> {
                val intent = Intent(activity, ArticleViewActivity::class.java)
                intent.putExtra("ARTICLE_ID", id)
                startActivityForResult.launch(intent)
            }
        }
    }

    /**
     * Called when the adapter binds an audio row. It matches the row's audio file id against the
     * id loaded in the application. A match while playing shows the speaker icon; a match while
     * paused keeps the row's current icon. Both record the row's button as mediaPlayerPlayBtn. Any
     * other row, including every row after stopMediaPlayer sets the id to 0, shows the red play
     * icon.
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?) {
        if (app.currentMediaPlayerId == articles?.get(position)?.audioFileId
            && mediaPlayerState == MEDIA_PLAYER_PLAYING
        ) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else if (app.currentMediaPlayerId == articles?.get(position)?.audioFileId
            && mediaPlayerState == MEDIA_PLAYER_PAUSED
        ) {
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
        }

        // A tap on the audio already loaded toggles it. A tap on different audio tears down the
        // old player and starts the new one from its own stored position.
        playOrPauseButtonImageView?.setOnClickListener {
            media_player_layout.visibility = VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position

            if (app.currentMediaPlayerId == articles?.get(currentArticlePosition)?.audioFileId) {
                handleMediaButtonActions()
            } else {
                // Stop the progress handler of the previous audio
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }
                // If there is a media player in ongoing activity, stop it
                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    // The player is stopped and reset before release, so it is released from a
                    // stopped state.
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    // The player is set to null so startMediaPlayer builds a new instance rather
                    // than reusing a released one, and the old state does not pause the new one.
                    mediaPlayer = null
                    mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
                }

                // Now start media player again
                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            }
        }
    }

    /**
     * Called after start in the prepared listener and from the speed button. Setting
     * PlaybackParams can start playback, so the final check pauses the player again when its state
     * says PAUSED.
     */
    private fun setPlayBackSpeed() {
        try {
            // Setting play back speed is actually calling a play() function
            // This is happening only in Android M or higher
            // In case of error, fallback to the beginning
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer?.let {
                    it.playbackParams = PlaybackParams().setSpeed(app.mediaPlayerPlayBackSpeed)
                }
            }
        } catch (e: Exception) {
            // In case of error, play the song fresh
            if (isMediaPlayerHandlerRunning) {
                activateHandler(false)
            }
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null

            // After a failure, the player is rebuilt from scratch at the default 1.0x, and the icon
            // is set to match.
            app.mediaPlayerPlayBackSpeed = 1.0f
            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)

            // The rebuilt player is prepared asynchronously and seeks to the stored position, so
            // playback resumes near where it was.
            startMediaPlayer()
        }

        // If the player was paused earlier, pause again
        if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayer?.pause()
        }
    }

    /**
     * On completion the player is released, the finished file's stored time goes back to 0, and
     * the bar is loaded with the next Type15 item without starting it. Because the state is
     * NOT_STARTED, the next play-pause tap starts that item. For example, with 5 items and
     * position 1 the search covers 2..4; at position 4, the last item, the start index stays 0, so
     * the search begins from the top. If no Type15 item is found, the position does not change.
     */
    private fun onMediaCompleted() {
        this.articles?.let { articleList ->
            mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
            media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            mediaPlayerState = MEDIA_PLAYER_NOT_STARTED

            app.setLastPlayedTiming(articleList[currentArticlePosition].audioFileId!!, 0)

            var newArticleStartIndex = 0
            if (currentArticlePosition < articleList.size - 1) {
                newArticleStartIndex = currentArticlePosition + 1
            }

            loop@ for (i in newArticleStartIndex until articleList.size) {
                if (articleList[i].type.value == ArticleType.Type15.value) {
                    currentArticlePosition = i
                    media_player_seek_bar.max = articleList[currentArticlePosition].audioLength!!
                    media_player_seek_bar.progress = app.getLastPlayedTiming(
                        articleList[currentArticlePosition].audioFileId!!
                    )
                    article_home_media_player_title.text = articleList[currentArticlePosition].title
                    article_home_media_player_total_length.text =
                        milliSecondsToMinutesAndSeconds(articleList[currentArticlePosition].audioLength!!)
                    break@loop
                }
            }
        }
    }

    /**
     * The animation drawable is always set first, so the AnimationDrawable cast holds in both
     * branches, and the button is disabled while buffering. On hide, the animation stops, the
     * button is re-enabled and the icon is chosen from the current state.
     */
    private fun showOrHideBufferingAnimation(showBuffering: Boolean) {
        media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        media_player_icon_play_pause.isEnabled = false

        var frameAnimation = media_player_icon_play_pause.drawable as AnimationDrawable
        if (showBuffering) {
            frameAnimation.start()
        } else {
            frameAnimation.stop()
            media_player_icon_play_pause.isEnabled = true

            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
            }

            if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
            }
        }
    }

    /**
     * Enabling builds a new main-looper handler and runnable. It runs the first tick at once on
     * the UI thread, then reposts every 1000 ms. The runnable keeps ticking while paused but only
     * moves the bar and stores the position while PLAYING. Disabling removes only the runnable
     * currently held in the field.
     */
    fun activateHandler(isEnabled: Boolean) {
        if (isEnabled) {
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = Runnable {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                    media_player_seek_bar.progress = mediaPlayer!!.currentPosition
                    app.setLastPlayedTiming(
                        articles?.get(currentArticlePosition)?.audioFileId!!,
                        mediaPlayer!!.currentPosition
                    )
                }
                mediaPlayerHandler.postDelayed(mediaPlayerRunnable, 1000)
            }
            activity?.runOnUiThread(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = true
        } else {
            isMediaPlayerHandlerRunning = false
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
    }

    /**
     * Dispatches one play-pause tap on the state: start when nothing is loaded, pause when
     * playing, and resume when paused, with focus required for start and resume. Any exception
     * falls back to building a new player.
     */
    private fun handleMediaButtonActions() {
        try {
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            } else if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                pauseMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                if (isAudioFocusGained()) {
                    resumeMediaPlayer()
                }
            }
        } catch (e: Exception) {
            startMediaPlayer()
        }
    }

    /**
     * The loaded id is set in the application before preparation, so rows rebound by the adapter
     * already recognise this audio. prepareAsync returns at once, and playback begins in the
     * prepared listener. The state keeps its old value until then, which is what the error
     * listener tests.
     */
    private fun startMediaPlayer() {
        article_home_media_player_title.text = articles?.get(currentArticlePosition)?.title
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)

        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        app.currentMediaPlayerId = articles?.get(currentArticlePosition)?.audioFileId!!

        showOrHideBufferingAnimation(true)

        this.mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://audio-cdn.example/audio-book/" + articles?.get(currentArticlePosition)?.audioURL)
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener {
            // The bar's range comes from the decoded duration in milliseconds, not from the
            // article data.
            media_player_seek_bar.max = mediaPlayer!!.duration
            article_home_media_player_total_length.text =
                milliSecondsToMinutesAndSeconds(mediaPlayer!!.duration)

            // Start playing
            mediaPlayer?.start()
            setPlayBackSpeed()

            // Resume from the last time it played
            mediaPlayer?.seekTo(
                app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!)
            )

            // Creating a progress for the media player
            if (!isMediaPlayerHandlerRunning) {
                mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
                activateHandler(true)
            }
            // The state is set before the buffering animation is hidden, so the hide step picks
            // the pause icon. refreshMediaPlayerArticles then has the audio rows rebound.
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            refreshMediaPlayerArticles()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            showOrHideBufferingAnimation(false)

            // Attached only after preparation, so completion is handled only for a player that
            // actually started.
            mediaPlayer?.setOnCompletionListener {
                app.setLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!, 0)
                onMediaCompleted()
            }
        }

        // An error after preparation rebuilds and restarts the same audio; an error before it (or
        // in that rebuild) stops the player. Returning true marks the error as handled, so
        // MediaPlayer does not also call the completion listener.
        mediaPlayer!!.setOnErrorListener { mp, what, extra ->
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                stopMediaPlayer()
            } else {
                mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
                startMediaPlayer()
            }
            true
        }

        // Shows the buffering animation while playback stalls and hides it when data arrives
        // again.
        mediaPlayer!!.setOnInfoListener { mp, what, extra ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                showOrHideBufferingAnimation(true)
            }

            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                showOrHideBufferingAnimation(false)
            }

            true
        }

        //Buffering update listener
        mediaPlayer!!.setOnBufferingUpdateListener { mp, percent ->
            val duration = mp.duration / 100
            val bufferingValue = (duration * percent)

            media_player_seek_bar.secondaryProgress = bufferingValue
        }

        // onProgressChanged refreshes the time label for both handler ticks and drags. Ticking
        // stops while the thumb is dragged so the handler does not move it back. On release the
        // player seeks only if audio is loaded, and the ticking starts again.
        media_player_seek_bar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                article_home_media_player_current_length.text =
                    milliSecondsToMinutesAndSeconds(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    mediaPlayer!!.seekTo(seekBar!!.progress)
                }

                if (!isMediaPlayerHandlerRunning) {
                    activateHandler(true)
                }
            }
        })
    }

    private fun pauseMediaPlayer() {
        // The flag is set on every pause, including pauses caused by onPause. A transient focus
        // loss clears it again.
        isMediaPlayerManuallyPaused = true
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun resumeMediaPlayer() {
        isMediaPlayerManuallyPaused = false
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Callbacks are removed here directly. Setting the loaded id to 0 makes every row report not
     * playing on its next bind.
     */
    private fun stopMediaPlayer() {
        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = false
        }

        mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_play_red)
        // Hides the bar. The player is released and cleared, its audio focus is given up, and the
        // state goes back to NOT_STARTED.
        media_player_layout.visibility = GONE
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        releaseAudioFocus()
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        app.currentMediaPlayerId = 0
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Notifies a change for each Type15 row, so the adapter rebinds those rows with the new player
     * state.
     */
    private fun refreshMediaPlayerArticles() {
        this.articles?.let {
            for (i in it.indices) {
                if (it[i].type == ArticleType.Type15) {
                    articles_home_list.adapter?.notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Looks up the AudioManager from the activity on every call and stores it for
     * releaseAudioFocus. It returns true only for AUDIOFOCUS_REQUEST_GRANTED; since delayed gain
     * is not accepted, a delayed result is not expected on API 26 and above.
     */
    fun isAudioFocusGained(): Boolean {
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var result: Int
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            result = audioManager.requestAudioFocus(audioFocusRequest)
        }

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Abandons focus with the same listener or request object used to request it, which is how the
     * system matches the two calls.
     */
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup, including releasing focus, runs while the progress handler is active or a
        // player is still loaded, preparing included.
        if (isMediaPlayerHandlerRunning || mediaPlayer != null) {
            if (isMediaPlayerHandlerRunning) {
                this.mediaPlayerHandler.removeCallbacks(this.mediaPlayerRunnable)
            }
            // stop is called only while PLAYING. Reset and release follow in every case, and the
            // field is cleared.
            if (this.mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                mediaPlayer?.stop()
            }
            releaseAudioFocus()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Goes through pauseMediaPlayer, so the manual-pause flag is set and a later focus gain will
     * not resume playback; nothing in this class resumes it when the fragment returns.
     */
    override fun onPause() {
        super.onPause()

        if (this.mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            pauseMediaPlayer()
        }
    }

    companion object {
        /**
         * Builds the fragment with no arguments. All of its data comes from fetchArticles once the
         * view is created.
         */
        fun newInstance(): ArticlesHomeFragment {
            return ArticlesHomeFragment()
        }
    }
}
