/*
 * Shows a list of trending articles fetched as JSON and runs a single in-page audio player for
 * rows that carry audio. The list is fetched in onCreateView and handed to ArticlesHomeAdapter
 * with this fragment as both delegates, so the adapter calls onPlay for audio rows and
 * articleClicked for taps. Playback is a small state machine in mediaPlayerState over at most one
 * MediaPlayer: startMediaPlayer builds and prepares it, and a once-a-second handler copies its
 * position into the seek bar and the application's saved timing. Stop, completion, error and
 * switching files tear it down; audio focus must be granted before starting or resuming, and focus
 * changes pause, duck, resume or stop it.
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
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

class ArticlesTrendingFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

    /**
     * View references, all looked up in onCreateView; they are lateinit, so any method that
     * touches them is only valid after the view has been created.
     */
    private lateinit var articles_home_list: RecyclerView
    private lateinit var fragment_category_article_search_btn: ImageView
    private lateinit var rootView: View

    private lateinit var app: ReaderApplication
    /**
     * Null until the first successful fetch; each fetch replaces it with a new mutable list, and
     * currentArticlePosition indexes into it.
     */
    private var articles: List<ArticlesData>? = null

    private lateinit var media_player_seek_bar: SeekBar
    /**
     * The play icon of the adapter row whose audio is active, captured in onPlay so that later
     * state changes can repaint that row's icon.
     */
    private var mediaPlayerPlayBtn: ImageView? = null
    private lateinit var media_player_icon_play_back_speed: ImageView
    private lateinit var media_player_icon_close: ImageView
    private lateinit var media_player_icon_play_pause: ImageView
    private lateinit var media_player_icon_restart: ImageView
    private lateinit var media_player_10s_backward: ImageView
    private lateinit var media_player_10s_forward: ImageView

    /**
     * Assigned only by activateHandler(true), which is why every disabling path first checks
     * isMediaPlayerHandlerRunning before touching these lateinit fields.
     */
    private lateinit var mediaPlayerHandler: Handler
    private lateinit var mediaPlayerRunnable: Runnable
    private var isMediaPlayerHandlerRunning = false

    private lateinit var media_player_layout: LinearLayout
    private lateinit var article_home_media_player_title: TextView
    private lateinit var article_home_media_player_total_length: TextView
    private lateinit var article_home_media_player_current_length: TextView

    /**
     * Set by every pause and cleared by every resume; an AUDIOFOCUS_GAIN callback only resumes
     * when this is false, so a pause by the user or by onPause survives a focus regain.
     */
    var isMediaPlayerManuallyPaused = false

    /**
     * The three playback states. NOT_STARTED moves to PLAYING only in the prepared listener,
     * PLAYING and PAUSED swap through pause and resume, and stop, completion, error and file
     * switching return to NOT_STARTED.
     */
    private var MEDIA_PLAYER_NOT_STARTED: Int = 0
    private var MEDIA_PLAYER_PAUSED: Int = 1
    private var MEDIA_PLAYER_PLAYING: Int = 2

    /**
     * Null whenever the state is NOT_STARTED after any teardown; every teardown path calls reset
     * and release before setting it to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var mediaPlayerState : Int

    /**
     * Index of the article being played or queued; it is set when a row icon is clicked and
     * advanced by onMediaCompleted.
     */
    private var currentArticlePosition : Int = 0

    // Music player focusing variables
    lateinit var audioManager: AudioManager
    /**
     * Built in onCreateView and passed to the focus request on API 26 and later, or directly to
     * requestAudioFocus and abandonAudioFocus on older versions.
     */
    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    lateinit var audioFocusRequest: AudioFocusRequest

    /**
     * A property initializer cannot refer to the constants above, so the starting state is
     * assigned here after they are initialized.
     */
    init {
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
    }

    companion object {
        fun newInstance(): ArticlesTrendingFragment {
            return ArticlesTrendingFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Every view is looked up before the activity block so the click listeners and the fetch
        // callback below can use them.
        rootView = inflater.inflate(R.layout.fragment_articles_home, container, false)
        media_player_seek_bar = rootView.findViewById(R.id.media_player_seek_bar)
        media_player_icon_close = rootView.findViewById(R.id.media_player_icon_close)
        media_player_icon_play_back_speed =
            rootView.findViewById(R.id.media_player_icon_play_back_speed)
        media_player_icon_play_pause = rootView.findViewById(R.id.media_player_icon_play_pause)
        media_player_icon_restart = rootView.findViewById(R.id.media_player_icon_restart)
        media_player_10s_backward = rootView.findViewById(R.id.media_player_10s_backward)
        media_player_10s_forward = rootView.findViewById(R.id.media_player_10s_forward)
        articles_home_list = rootView.findViewById(R.id.articles_home_list)
        media_player_layout = rootView.findViewById(R.id.media_player_layout)
        article_home_media_player_title = rootView.findViewById(R.id.article_home_media_player_title)
        article_home_media_player_total_length =
            rootView.findViewById(R.id.article_home_media_player_total_length)
        article_home_media_player_current_length =
            rootView.findViewById(R.id.article_home_media_player_current_length)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)

        // All wiring depends on the host activity; if activity is null the views are returned
        // unwired and app stays uninitialized.
        activity?.let { activity ->

            app = activity.application as ReaderApplication

            // The search dialog's keyword opens the list screen in keyword mode; it launches
            // through startActivityForResult so that returning from it shows an ad.
            fragment_category_article_search_btn.setOnClickListener { _ ->
                val dialog = SearchDialog(activity)
                dialog.show()
                dialog.setDialog(
                    "தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்",
                    "India"
                ) { keyword ->
                    val intent = Intent(activity, ArticlesListActivity::class.java)
                    intent.putExtra("KEYWORD", keyword)
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    startActivityForResult.launch(intent)
                }
            }

            // The request is asynchronous, so the list is filled later from the callback; the
            // listeners below are set in the meantime.
            fetchTrendingArticles(activity)

            // Close media player
            media_player_icon_close.setOnClickListener {
                stopMediaPlayer()
            }

            // Playback speed needs API 23; older devices get the 10s skip buttons instead
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                // The layout starts with both control sets present; exactly one set is hidden per
                // device, so the speed and restart buttons appear only on API 23 and later.
                media_player_icon_play_back_speed.visibility = View.GONE
                media_player_icon_restart.visibility = View.GONE
            } else {
                media_player_10s_backward.visibility = View.GONE
                media_player_10s_forward.visibility = View.GONE
                // The speed lives in the application object, so it carries over between screens; a
                // value other than the three steps leaves the layout's default icon.
                if(app.mediaPlayerPlayBackSpeed == 1.0f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                } else if(app.mediaPlayerPlayBackSpeed == 1.1f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                } else if(app.mediaPlayerPlayBackSpeed == 1.2f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                }
            }


            media_player_icon_play_pause.setOnClickListener {
                handleMediaButtonActions()
            }

            media_player_icon_restart.setOnClickListener {
                // Moves both the player and the bar to the start; with no player loaded, only the
                // bar moves.
                mediaPlayer?.seekTo(0)
                media_player_seek_bar.progress = 0
            }

            media_player_10s_backward.setOnClickListener {
                // The base is the saved timing, which the handler refreshes once a second, rather
                // than the player's live position; for example a saved 65000 ms seeks to 55000 ms.
                val seekValue = app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!) - 10000
                mediaPlayer?.seekTo(seekValue)
                media_player_seek_bar.progress = seekValue
            }

            media_player_10s_forward.setOnClickListener {
                val seekValue = app.getLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!) + 10000
                mediaPlayer?.seekTo(seekValue)
                media_player_seek_bar.progress = seekValue
            }

            media_player_icon_play_back_speed.setOnClickListener {
                // The speed only changes while a player is loaded. It cycles 1.0, 1.1, 1.2 and
                // back to 1.0, and the exact float comparisons hold because only these literals
                // are ever stored.
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    if (app.mediaPlayerPlayBackSpeed == 1.0f) {
                        app.mediaPlayerPlayBackSpeed = 1.1f
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                    } else if (app.mediaPlayerPlayBackSpeed == 1.1f) {
                        app.mediaPlayerPlayBackSpeed = 1.2f
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                    } else if (app.mediaPlayerPlayBackSpeed == 1.2f) {
                        app.mediaPlayerPlayBackSpeed = 1.0f
                        media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                    }
                    // Applies the new speed to the running player at once and keeps a paused
                    // player paused.
                    setPlayBackSpeed()
                }
            }

            // Music Focus related things
            audioFocusChangeListener =
                AudioManager.OnAudioFocusChangeListener { audioFocusState ->
                    when (audioFocusState) {

                        // Resume Audio
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            // Only resume a loaded audio if manual pause is not triggered
                            if (!isMediaPlayerManuallyPaused && mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                                // A pause caused by a transient focus loss has the manual flag
                                // cleared, so this resumes it; a pause by the user does not
                                // resume.
                                resumeMediaPlayer()
                            }
                            // Undoes the 0.1 volume set when focus was lost with ducking allowed.
                            mediaPlayer?.setVolume(1.0f, 1.0f)
                        }

                        // Audio focus lost permanently
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            // A permanent loss tears the player down completely and also gives up
                            // the focus request.
                            stopMediaPlayer()
                        }

                        // Pause Audio, not as a manual pause
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                                pauseMediaPlayer()
                                // pauseMediaPlayer always sets the manual flag, so it is cleared
                                // here to let the next AUDIOFOCUS_GAIN resume playback.
                                isMediaPlayerManuallyPaused = false
                            }
                        }

                        // Lower audio sound
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            // After onMediaCompleted or an error reset, mediaPlayer can be null
                            // when this callback runs.
                            if (mediaPlayer?.isPlaying == true) {
                                // Ducking is done by hand because the O+ request below sets
                                // willPauseWhenDucked to false, so the system delivers this
                                // callback instead of ducking on its own.
                                mediaPlayer?.setVolume(0.1f, 0.1f)
                            }
                        }
                    }
                }

            // AudioFocusRequest exists only from API 26; older versions request and abandon focus
            // with the listener directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_UNKNOWN)
                    .build()

                // The request asks for transient focus without delayed gain, so isAudioFocusGained
                // gets either granted or refused at once and never a delayed result.
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setWillPauseWhenDucked(false)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build()
            }
        }
        // The returned view is the same rootView used by every later method.
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Marks in the shared application object that no article is being viewed each time this
        // fragment becomes visible again.
        app.isArticleViewed = false
    }

    /**
     * Registered as a property initializer because registration has to happen while the fragment
     * is being created. Every return from a screen launched here shows an ad, so the fragment must
     * be hosted in LaunchActivity or the cast fails.
     */
    val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        (getActivity() as LaunchActivity).showArticleAd()
    }

    private fun fetchTrendingArticles(activity: FragmentActivity) {
        val url = "http://api.reader.example/articles/trends"
        // The callback can arrive after the fragment has left its activity, so isAdded guards
        // every view and state change it makes.
        httpGetJSON(activity, url) { status, statusCode, response, responseArray ->
            if(isAdded){
                // Only a successful call with status 200 and a non-empty object rebuilds the list;
                // any other response leaves the previous list and adapter in place.
                if (status && statusCode == HttpURLConnection.HTTP_OK) {
                    if (response != null) {
                        if (response.length() > 0) {
                            // Every element of the articles array is turned into an ArticlesData
                            // of one fixed type and filled from its own JSON object.
                            val articlesList: JSONArray = response.getJSONArray("articles")
                            articles = mutableListOf<ArticlesData>()
                            for (i in 0 until articlesList.length()) {
                                val articleJson: JSONObject = articlesList.getJSONObject(i)
                                val articleType = ArticleType.of(ArticleType.Type100.value)
                                articleType?.let {
                                    val data = ArticlesData(articleType)
                                    data.setData(articleJson)
                                    (articles as MutableList<ArticlesData>).add(data)
                                }
                            }
                            // The adapter is replaced only after the loop finishes, so it never
                            // sees a partly built list.
                            showArticlesList(activity)
                        }
                    }
                }
            }
        }
    }

    private fun showArticlesList(activity: FragmentActivity) {
        // A null list clears the adapter; otherwise the fragment is passed twice, as the article
        // delegate and as the media delegate.
        val adapter: ArticlesHomeAdapter? = if (articles == null) {
            null
        } else {
            ArticlesHomeAdapter(
                app, articles as MutableList<ArticlesData?>,
                activity, this, this
            )
        }
        articles_home_list.adapter = adapter
        // Sets to zero the pool size for the view type whose value equals Type15's, so rows of
        // that type are not taken from the recycled pool.
        articles_home_list.recycledViewPool.setMaxRecycledViews(
            ArticleType.Type15.value, 0);
    }

    /**
     * Routes a tap from the adapter. Type6 and Type7 send a category id, Type8 sends the search
     * string as a keyword, Type13 and Type14 send a category id, and any other type opens the
     * single article screen by id.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        when(type) {
            ArticleType.Type6, ArticleType.Type7, ArticleType.Type8 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                if(type == ArticleType.Type6){
                    intent.putExtra("CATEGORY_ID", id)
                } else if(type == ArticleType.Type7){
                    intent.putExtra("CATEGORY_ID", id)
                } else {
                    intent.putExtra("KEYWORD", searchString)
                }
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
     * Called by the adapter for an audio row, so it runs again whenever a row is rebound, for
     * example after refreshMediaPlayerArticles. It paints the row icon from the shared state and
     * re-captures the icon of the active row so later updates reach the right view.
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?) {
        val isPlaying =
            articles?.get(position)?.audioFileId == app.currentMediaPlayerId
        // The active row that is playing shows the speaker icon. The active row that is paused
        // keeps its current icon, and every other row shows the red play icon.
        if (isPlaying && mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else {
            val isPaused =
                articles?.get(position)?.audioFileId == app.currentMediaPlayerId
            if (isPaused && mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                mediaPlayerPlayBtn = playOrPauseButtonImageView
            } else {
                playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
            }
        }

        // A click shows the player bar and makes this row the target. The same file toggles
        // through handleMediaButtonActions, while a different file stops the handler and releases
        // the old player before starting the new one.
        playOrPauseButtonImageView?.setOnClickListener {
            media_player_layout.visibility = View.VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position
            if (articles?.get(currentArticlePosition)?.audioFileId == app.currentMediaPlayerId) {
                // Clicked for the same media file
                handleMediaButtonActions()
            } else {
                // Clicked for another media file (or no file)
                if (isMediaPlayerHandlerRunning) {
                    this.activateHandler(false)
                }

                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    // Player is already running for another file
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
                }

                // When focus is refused, the old player has already been released, so the bar
                // stays visible with nothing loaded.
                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            }
        }
    }

    /**
     * Applies the stored speed to the current player on API 23 and later. If that throws, the
     * player is released, the speed falls back to 1.0 with its icon, and a fresh player is
     * started.
     */
    private fun setPlayBackSpeed() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                mediaPlayer?.playbackParams = PlaybackParams().setSpeed(app.mediaPlayerPlayBackSpeed)
            }
        } catch (e: java.lang.Exception) {
            if (isMediaPlayerHandlerRunning) {
                activateHandler(false)
            }
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            app.mediaPlayerPlayBackSpeed = 1.0f
            media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
            startMediaPlayer()
        }

        if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            // Re-pause the player as the above line resets to
            // playing state
            mediaPlayer?.pause()
        }
    }

    /**
     * Releases the finished player, resets its saved timing to 0, and then queues the next Type15
     * article after the current one without starting it. With five articles and current index 4,
     * the scan starts at 0; with current index 1, it checks indexes 2 to 4, and if none match,
     * nothing is queued.
     */
    private fun onMediaCompleted() {
        if (articles == null) return
        // Runs only after a player was started from a row click, which sets the row icon this
        // dereferences.
        mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mediaPlayer!!.reset()
        mediaPlayer!!.release()
        mediaPlayer = null
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        app.setLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!, 0)

        var i = if(currentArticlePosition < articles!!.size - 1) currentArticlePosition + 1 else 0
        while(i < articles!!.size) {
            if(articles!![i].type.value == ArticleType.Type15.value){
                currentArticlePosition = i
                media_player_seek_bar.max = articles!![currentArticlePosition].audioLength!!;
                // The queued article's bar shows its saved timing, so pressing play picks it up
                // where it was last left.
                media_player_seek_bar.progress = app.getLastPlayedTiming(articles!![currentArticlePosition].audioFileId!!);
                article_home_media_player_title.text = articles!![currentArticlePosition].title;
                article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(articles!![currentArticlePosition].audioLength!!)
                return
            }
            i++
        }
    }

    /**
     * Both calls first swap in the buffering animation and disable the button. A false call then
     * stops it, re-enables the button, and replaces the drawable only in PLAYING or PAUSED, so
     * callers must set the state first.
     */
    private fun showOrHideBufferingAnimation(isBuffering: Boolean) {
        // Swap the play/pause icon for the buffering animation while loading
        media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        media_player_icon_play_pause.isEnabled = false
        // The cast works only because the drawable set just above is an AnimationDrawable.
        val frameAnimation = media_player_icon_play_pause.drawable as AnimationDrawable
        if (isBuffering) {
            frameAnimation.start() // start the animation
        } else {
            frameAnimation.stop() // stop the animation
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
     * Enabling builds a new main-thread handler and a runnable that reposts itself every 1000 ms;
     * while playing, each run copies the position into the seek bar and the saved timing for the
     * current article. Disabling removes the pending run and clears the flag.
     */
    fun activateHandler(isEnabled: Boolean) {
        if (isEnabled) {
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = Runnable {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                    media_player_seek_bar.progress = mediaPlayer!!.currentPosition
                    app.setLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!, mediaPlayer?.currentPosition!!)
                }
                mediaPlayerHandler.postDelayed(mediaPlayerRunnable, 1000)
            }
            // Starts the first run straight away on the UI thread instead of waiting one second.
            activity?.runOnUiThread(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = true
        } else {
            isMediaPlayerHandlerRunning = false
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
    }

    /**
     * Play, pause or resume depending on the state; play and resume need granted focus first. Any
     * exception falls back to building a fresh player.
     */
    private fun handleMediaButtonActions() {
        try {
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) { // Play
                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            } else if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                pauseMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                // Resume the audio only if the audio focus is gained
                if (isAudioFocusGained()) {
                    resumeMediaPlayer()
                }
            }
        } catch (x: Exception) {
            startMediaPlayer()
        }
    }

    /**
     * Starts a new player for currentArticlePosition. The title, pause icon, keep-screen-on flag
     * and current id are set at once, while preparation is asynchronous, so PLAYING is only
     * reached in the prepared listener.
     */
    private fun startMediaPlayer() {
        article_home_media_player_title.text = articles?.get(currentArticlePosition)?.title
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Setting the current id before preparation makes onPlay and row clicks treat this file as
        // the active one while it is still loading.
        app.currentMediaPlayerId = articles?.get(currentArticlePosition)?.audioFileId!!
        showOrHideBufferingAnimation(true)
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://media.reader.example/audio-book/" + articles?.get(currentArticlePosition)?.audioURL)
        // Listeners are attached after prepareAsync; the prepared listener only runs later, on a
        // callback.
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener {
            media_player_seek_bar.max = mediaPlayer!!.duration
            article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(mediaPlayer!!.duration)
            mediaPlayer?.start()
            // Speed is applied before the seek, and the seek restores the saved timing, so
            // playback resumes where it left off for this file.
            setPlayBackSpeed()

            mediaPlayer?.seekTo(
                app.getLastPlayedTiming(
                    articles?.get(currentArticlePosition)?.audioFileId!!))

            // Don't start the mediaPlayerHandler again if it is already running
            if (!isMediaPlayerHandlerRunning) {
                mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
                activateHandler(true)
            }
            // The state must change before the refresh and the animation call below: rebinding
            // rows then shows the speaker icon, and the animation call shows the pause icon.
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            refreshMediaPlayerArticles()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showOrHideBufferingAnimation(false)

            mediaPlayer?.setOnCompletionListener {
                // The saved timing is zeroed so that the next play of this file starts from the
                // beginning.
                app.setLastPlayedTiming(articles?.get(currentArticlePosition)?.audioFileId!!, 0)
                onMediaCompleted()
            }
        }

        // On an error after preparation the player is released and rebuilt, and then preparation
        // starts again. An error before it (or in that rebuild) stops the player instead.
        mediaPlayer?.setOnErrorListener { _, _, _ ->
            // Setup the media player again
            mediaPlayer!!.reset()
            // Returning true from this listener tells MediaPlayer the error was handled, so the
            // completion listener is not called for it.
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

        mediaPlayer?.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { // Show buffering animation
                showOrHideBufferingAnimation(true)
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { // Hide buffering animation when buffer ends
                showOrHideBufferingAnimation(false)
            }
            // Returning true marks the info event as handled.
            true
        }

        // Integer division happens first: a duration of 250000 ms at 40 percent gives 2500 * 40 =
        // 100000 for the secondary progress.
        mediaPlayer?.setOnBufferingUpdateListener { mp, percent ->
            media_player_seek_bar.secondaryProgress = mp.duration / 100 * percent
        }

        // This method takes action when the SeekBar is touched
        media_player_seek_bar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Fires for both user drags and handler updates, so the elapsed-time label always
                // follows the bar.
                article_home_media_player_current_length.text =  milliSecondsToMinutesAndSeconds(progress)
            }

            // Stops the once-a-second update so it does not move the thumb while the user drags
            // it.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }
            }

            // Seeks only with a loaded player, then restarts the update; the handler is restarted
            // even when nothing is loaded.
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

    /**
     * The keep-screen-on flag is cleared here and set again in resumeMediaPlayer and
     * startMediaPlayer.
     */
    private fun pauseMediaPlayer() {
        // This flag is set by every pause; a transient focus loss clears it again.
        isMediaPlayerManuallyPaused = true
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Calls start on the existing prepared player, so playback continues from where it paused
     * without preparing again.
     */
    private fun resumeMediaPlayer() {
        isMediaPlayerManuallyPaused = false
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Full teardown used by the close button, permanent focus loss and an error before
     * preparation. It also hides the player bar and resets the current id to 0, which changes how
     * onPlay paints rows.
     */
    private fun stopMediaPlayer() {

        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = false
        }

        mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_play_red)
        media_player_layout.visibility = View.GONE
        // Like the other teardown paths, this one sets the released mediaPlayer to null, and it
        // gives up the audio focus.
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        releaseAudioFocus()
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        app.currentMediaPlayerId = 0
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Rebinds every Type15 row so that onPlay repaints each icon against the new state and current
     * id.
     */
    private fun refreshMediaPlayerArticles() {
        if (articles == null) return
        for (i in 0 until articles!!.size) {
            if (articles!![i].type == ArticleType.Type15) {
                articles_home_list.adapter?.notifyItemChanged(i)
            }
        }
    }

    /**
     * Stores the AudioManager that releaseAudioFocus later reuses, and asks for focus with the
     * legacy call before API 26 or the built request from API 26 on.
     */
    fun isAudioFocusGained(): Boolean {
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val focusResult: Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            )
        } else {
            audioManager.requestAudioFocus(audioFocusRequest)
        }

        // check if music focus was gained
        return focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Uses the same listener or request object that was used to ask for focus, as the matching
     * abandon call requires.
     */
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        }
    }

    /**
     * Stop is called only from PLAYING, as the existing comment says; reset and release then run
     * for any loaded player.
     */
    override fun onDestroy() {
        super.onDestroy()
        // The player and audio focus are released if the seek-bar handler is still running or a
        // player is still loaded, preparing or mid-drag included.
        if (isMediaPlayerHandlerRunning || mediaPlayer != null) {
            if (isMediaPlayerHandlerRunning) {
                mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            }
            // Music stop will be called only if MediaPlayer has started
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                mediaPlayer?.stop()
            }

            releaseAudioFocus()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    /**
     * Pausing here goes through pauseMediaPlayer, so the manual flag is set and a later focus gain
     * does not resume audio while the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        if(mediaPlayerState == MEDIA_PLAYER_PLAYING){
            pauseMediaPlayer()
        }
    }
}
