/*
 * Shows a paged list of recent articles and plays an article's audio in a player bar at the bottom
 * of the screen. Pages of ten are fetched by HTTP POST as the list nears its end, and a null entry
 * serves as the loading row until the reply arrives. Rows report play taps through onPlay, and
 * playback then runs through one MediaPlayer field. Its state (not started, paused, playing)
 * drives the buttons, a one-second handler mirrors progress into the seek bar and saves it per
 * audio id in ReaderApplication, and audio focus is requested and released around it.
 * isAudioFocusGained must run before releaseAudioFocus, since only that call sets audioManager.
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
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.arguments
import com.sylanix.apps.tamil.kalki.ponniyin.defaultIfNotFound
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.httpPostJSON
import com.sylanix.apps.tamil.kalki.ponniyin.milliSecondsToMinutesAndSeconds
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Serves as both the article delegate and the media-player delegate for ArticlesHomeAdapter, which
 * receives this fragment twice. The article list and playback state live in fields that outlive a
 * recreated view, while the views are looked up again in each onCreateView.
 */
class ArticlesLatestFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {
    private lateinit var app: ReaderApplication
    private lateinit var rootView: View
    private lateinit var articles_home_list: RecyclerView
    private lateinit var articlesAdapter: ArticlesHomeAdapter
    /**
     * Total count reported by the server. It stays 0 until the first page arrives, and
     * articlesLoaded uses that to tell the first page from later ones.
     */
    private var totalArticles = 0
    /**
     * Page size sent as "limit" on every request.
     */
    private val limitArticles = 10
    /**
     * Set when the scroll listener asks for another page and cleared in articlesLoaded, so the
     * listener starts one request at a time.
     */
    private var isLoading = false
    /**
     * Rows shown by the adapter. A null entry at the end is the loading row, added before a page
     * request and removed when a successful reply arrives.
     */
    private var articlesList: MutableList<ArticlesData?> = mutableListOf()
    private lateinit var article_list_progress: ProgressBar
    private lateinit var article_list_progress_text: TextView
    private lateinit var fragment_category_article_search_btn: ImageView

    //Media Player
    private var MEDIA_PLAYER_NOT_STARTED = 0
    /**
     * The three states count up from 0, so not started, paused and playing are 0, 1 and 2;
     * mediaPlayerState holds one of them.
     */
    private var MEDIA_PLAYER_PAUSED = MEDIA_PLAYER_NOT_STARTED + 1
    private var MEDIA_PLAYER_PLAYING = MEDIA_PLAYER_PAUSED + 1

    /**
     * Null when no track is loaded; stopMediaPlayer, onMediaCompleted, the error listener and
     * onDestroy reset, release and clear it.
     */
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var mediaPlayerHandler: Handler
    /**
     * Tracks whether the progress runnable is scheduled. Callers check it before
     * activateHandler(false), which touches the lateinit handler.
     */
    private var isMediaPlayerHandlerRunning = false
    private lateinit var mediaPlayerRunnable: Runnable
    private var mediaPlayerState: Int = MEDIA_PLAYER_NOT_STARTED
    /**
     * Play button of the row whose track is loaded; its icon switches between the speaker and the
     * red play icon as playback starts, completes or stops.
     */
    private var mediaPlayerPlayBtn: ImageView? = null
    /**
     * Index in articlesList of the loaded track, used to read its audio id, title and length.
     */
    private var currentArticlePosition = 0

    private lateinit var media_player_layout: LinearLayout
    private lateinit var media_player_icon_close: ImageView
    private lateinit var media_player_icon_play_back_speed: ImageView
    private lateinit var media_player_icon_play_pause: ImageView
    private lateinit var media_player_icon_restart: ImageView
    private lateinit var media_player_seek_bar: SeekBar
    private lateinit var media_player_10s_backward: ImageView
    private lateinit var media_player_10s_forward: ImageView
    private lateinit var article_home_media_player_title: TextView
    private lateinit var article_home_media_player_total_length: TextView
    private lateinit var article_home_media_player_current_length: TextView

    companion object {
        /**
         * Builds the fragment with an arguments bundle holding IS_ARTICLE_SHOWN set to true.
         */
        fun newInstance(): ArticlesLatestFragment {
            val fragment = ArticlesLatestFragment()
            val bundle = Bundle()
            bundle.putBoolean("IS_ARTICLE_SHOWN", true)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Inflates the layout and looks up its views. Only when the fragment has an activity does it
     * then wire the adapter, the first fetch, the search button, the player controls and the audio
     * focus listener and request.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_articles_latest, container, false)
        articles_home_list = rootView.findViewById(R.id.articles_home_list)
        article_list_progress = rootView.findViewById(R.id.article_list_progress)
        article_list_progress_text = rootView.findViewById(R.id.article_list_progress_text)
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
        article_home_media_player_title = rootView.findViewById(R.id.article_home_media_player_title)
        article_home_media_player_total_length =
            rootView.findViewById(R.id.article_home_media_player_total_length)
        article_home_media_player_current_length =
            rootView.findViewById(R.id.article_home_media_player_current_length)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)
        activity?.let { fragmentActivity ->
            app = fragmentActivity.application as ReaderApplication
            // Every view gets an adapter over the same list, but the first page is fetched only
            // while the list is empty. A recreated view with data already loaded shows that data.
            articlesAdapter =
                ArticlesHomeAdapter(app, articlesList, fragmentActivity, this, this)
            prepareRecyclerView(fragmentActivity)
            if (articlesList.size == 0) {
                fetchArticles()
            } else {
                article_list_progress.visibility = View.INVISIBLE
                article_list_progress_text.visibility = View.INVISIBLE
                articles_home_list.visibility = View.VISIBLE
            }
            fragment_category_article_search_btn.setOnClickListener {
                // The dialog is shown first and then given its two strings and a keyword handler
                // bound to this fragment and activity.
                val searchDialog = SearchDialog(fragmentActivity)
                searchDialog.show()
                searchDialog.setDialog(
                    "தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்",
                    "India",
                    ArticlesLatestKeywordHandler(this, fragmentActivity))
            }

            //Media Player
            media_player_icon_close.setOnClickListener {
                // Closing the bar stops playback fully, hides the bar and gives up audio focus.
                stopMediaPlayer()
            }

            // Playback speed needs PlaybackParams, which arrived in API 23. Below that level the
            // speed and restart buttons are hidden and the 10-second skip buttons stay; from API
            // 23 the opposite set is shown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //Hide Elements
                media_player_icon_play_back_speed.visibility = View.GONE
                media_player_icon_restart.visibility = View.GONE
            } else {
                //Hide Elements
                media_player_10s_backward.visibility = View.GONE
                media_player_10s_forward.visibility = View.GONE
                // The speed icon follows the speed kept in ReaderApplication, so it survives a
                // recreated view. A speed other than 1.0, 1.1 or 1.2 leaves the layout's own icon.
                if (app.mediaPlayerPlayBackSpeed == 1.0f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                } else if (app.mediaPlayerPlayBackSpeed == 1.1f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                } else if (app.mediaPlayerPlayBackSpeed == 1.2f) {
                    media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                }
            }

            media_player_icon_play_pause.setOnClickListener {
                handleMediaButtonActions()
            }

            media_player_icon_restart.setOnClickListener {
                mediaPlayer?.seekTo(0)
                // The seek bar is set directly, so the thumb moves at once rather than at the next
                // one-second tick.
                media_player_seek_bar.progress = 0
            }

            media_player_10s_backward.setOnClickListener {
                // Skips from the last saved position, not the live player position, and that saved
                // value trails playback by up to one handler tick. With 35000 ms saved, backward
                // seeks to 25000 and forward, below, to 45000.
                val seekValue =
                    app.getLastPlayedTiming(articlesList[currentArticlePosition]!!.audioFileId!!) - 10_000
                mediaPlayer?.seekTo(seekValue)
                media_player_seek_bar.progress = seekValue
            }

            media_player_10s_forward.setOnClickListener {
                val seekValue =
                    app.getLastPlayedTiming(articlesList[currentArticlePosition]!!.audioFileId!!) + 10_000
                mediaPlayer?.seekTo(seekValue)
                media_player_seek_bar.progress = seekValue
            }

            media_player_icon_play_back_speed.setOnClickListener {
                // Speed changes only while a track is loaded; taps in the not-started state do
                // nothing. Each tap cycles 1.0 to 1.1 to 1.2 and back to 1.0, stores the choice in
                // ReaderApplication and applies it to the player.
                if ((mediaPlayerState == MEDIA_PLAYER_PLAYING) ||
                    (mediaPlayerState == MEDIA_PLAYER_PAUSED)
                ) {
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
                    setPlayBackSpeed()
                }
            }

            //Foreground Audio Focus Listener
            audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
                // Maps focus changes onto the player. Ducking drops the volume to 10 percent, a
                // transient loss pauses, a full loss stops and releases everything, and a gain
                // restores full volume.
                override fun onAudioFocusChange(focusChange: Int) {
                    when (focusChange) {
                        //FOCUS_LOSS: Volume decrease to 10 percent
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                            if (mediaPlayer?.isPlaying == true) {
                                mediaPlayer?.setVolume(0.1f, 0.1f)
                            }
                        }

                        //FOCUS_LOSS: Pause Media Player, not as a manual pause
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                            // The flag is cleared after pauseMediaPlayer sets it, so a later
                            // AUDIOFOCUS_GAIN resumes this pause.
                            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                                pauseMediaPlayer()
                                isMediaPlayerManuallyPaused = false
                            }
                        }

                        //FOCUS_LOSS: Stop Media Player
                        AudioManager.AUDIOFOCUS_LOSS -> {
                            stopMediaPlayer()
                        }

                        //FOCUS_GAIN: Play Media Player
                        AudioManager.AUDIOFOCUS_GAIN -> {
                            // Playback resumes on regaining focus only if a track is loaded and
                            // the user did not pause it. A transient focus loss clears the flag
                            // that pauseMediaPlayer sets.
                            if (!isMediaPlayerManuallyPaused && mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                                resumeMediaPlayer()
                            }
                            mediaPlayer?.setVolume(1f, 1f)
                        }
                    }
                }
            }

            // AudioFocusRequest exists from API 26. It asks for transient focus and reports to the
            // listener above, while earlier versions use the listener-based call in
            // isAudioFocusGained. audioFocusRequest is assigned only here.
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
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // ReaderApplication's isArticleViewed flag is cleared each time this fragment starts,
        // including on return from ArticleViewActivity.
        app.isArticleViewed = false
    }

    //Recycler view
    private fun prepareRecyclerView(context: FragmentActivity) {
        // Lays the list out vertically and keeps it invisible until the first page arrives. It
        // also adds a scroll listener that loads the next page while the list holds fewer rows
        // than the server total.
        val linearManager = LinearLayoutManager(context)
        articles_home_list.setHasFixedSize(true)
        articles_home_list.visibility = View.INVISIBLE
        articles_home_list.layoutManager = linearManager
        articles_home_list.adapter = articlesAdapter

        articles_home_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView, dx: Int, dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)

                if (articlesList.size < totalArticles) {
                    // The next page is requested when the last visible row is within five of the
                    // end, counting any loading row. With 10 rows loaded, seeing index 5 gives 5 +
                    // 5 >= 10, which triggers it.
                    if (linearManager.findLastVisibleItemPosition() + 5 >= linearManager.itemCount) {
                        if (!isLoading) {
                            //bottom of list!
                            isLoading = true
                            // The null row is added and announced before the request, so the
                            // adapter shows a loading row at the end; fetchArticles subtracts it
                            // back out of the offset.
                            articlesList.add(null)
                            articlesAdapter.notifyItemInserted(articlesList.size - 1)
                            fetchArticles()
                        }
                    }
                }
            }
        })
    }


    /*
        Response:
        {
            "total": Int,
            "articles": [ ... ]
        }
     */
    private fun fetchArticles() {
        // Requests the next page with the body {"paging": {"offset", "limit"}} and appends the
        // returned articles. Nothing is sent while the device is offline.
        if (app.isDeviceOnline()) {
            // The offset is the count of real articles. With 10 loaded plus the loading row, size
            // is 11 and the offset is 10.
            var offset = articlesList.size
            if (articlesList.contains(null)) {
                offset -= 1
            }

            val jsonObject = JSONObject()
            jsonObject.put(
                "paging", JSONObject().arguments(
                    mapOf(
                        "offset" to offset, "limit" to limitArticles
                    )
                )
            )

            activity?.let {
                httpPostJSON(
                    it, "http://api.articles-host.example/articles/latest", jsonObject
                ) { success, code, response, responseArray ->
                    if (isAdded) {
                        // The reply is handled only while the fragment is still added. A reply
                        // that fails, lacks a body or is not HTTP 200 changes nothing.
                        if (success && code == HttpURLConnection.HTTP_OK && response != null) {
                            if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                                // With 10 articles and the loading row, removeAt(10) shrinks the
                                // list to 10, and notifyItemRemoved(10) names the removed index.
                                articlesList.removeAt(articlesList.size - 1)
                                articlesAdapter.notifyItemRemoved(articlesList.size)
                            }
                            val articlesListJson = response.getJSONArray("articles")

                            for (i in 0 until articlesListJson.length()) {
                                val articleJson = articlesListJson.getJSONObject(i)
                                // Each returned article becomes an ArticlesData of ArticleType
                                // Type11, filled by setData from its JSON.
                                ArticleType.of(ArticleType.Type11.value)?.let {
                                    articlesList.add(
                                        ArticlesData(it).apply { setData(articleJson) }
                                    )
                                }
                            }

                            // A missing "total" reads as 0. The count passed on is the number of
                            // articles in this reply.
                            articlesLoaded(response.defaultIfNotFound("total", 0) as Int, articlesListJson.length())
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends a page load. It clears isLoading, updates the view and stores the server total, which
     * the scroll listener compares with the list size.
     */
    private fun articlesLoaded(total: Int, count: Int) {
        isLoading = false
        // A totalArticles of 0 means this is the first page. The spinner is swapped for the list
        // and the whole adapter is refreshed. Later pages only signal the insert of their rows.
        if (totalArticles == 0) {
            article_list_progress.visibility = View.INVISIBLE
            article_list_progress_text.visibility = View.INVISIBLE
            articles_home_list.visibility = View.VISIBLE
            articlesAdapter.notifyDataSetChanged()
        } else {
            // The new rows are the last count entries, so going from 10 to 20 articles gives
            // notifyItemRangeInserted(10, 10).
            articlesAdapter.notifyItemRangeInserted(articlesList.size - count, count)
        }
        totalArticles = total
    }

    /**
     * Launcher for the article view. Whatever result comes back, the host is cast to
     * LaunchActivity and asked to show an article ad.
     */
    val startActivityForResult =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            (activity as LaunchActivity).showArticleAd()
        }

    /**
     * Only the id is sent to ArticleViewActivity, as the ARTICLE_ID extra.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        startActivityForResult.launch(
            Intent(activity, ArticleViewActivity::class.java).apply {
                putExtra("ARTICLE_ID", id)
            }
        )
    }

    //Release Media Player Resources
    override fun onDestroy() {
        super.onDestroy()
        // Player resources and audio focus are released here if the progress handler is running
        // or a player is still loaded, preparing included. After stopMediaPlayer neither holds,
        // so this block is skipped.
        if (isMediaPlayerHandlerRunning || mediaPlayer != null) {
            if (isMediaPlayerHandlerRunning) {
                mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            }
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                mediaPlayer?.stop()
            }
            releaseAudioFocus()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses through pauseMediaPlayer, which marks the pause as manual, so
        // a later focus gain does not resume it.
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            pauseMediaPlayer()
        }
    }

    /*
    ************************************************************************************
    ************************************* MEDIA PLAYER *********************************
    ************************************************************************************
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?) {
        // Sets the row's play button icon by whether the row's audio is the loaded track, then
        // installs the tap handler. The row of the playing track gets the speaker icon and becomes
        // mediaPlayerPlayBtn; the row of a paused track is only remembered; any other row gets the
        // red play icon.
        if ((app.currentMediaPlayerId == articlesList[position]?.audioFileId) && (mediaPlayerState == MEDIA_PLAYER_PLAYING)) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else if ((app.currentMediaPlayerId == articlesList[position]?.audioFileId) && (mediaPlayerState == MEDIA_PLAYER_PAUSED)) {
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
        }

        // A tap shows the player bar and makes this row current. If its audio id matches the
        // loaded one, the tap toggles play and pause. If not, it stops the progress handler, tears
        // down a started player and starts the new track once focus is granted.
        playOrPauseButtonImageView?.setOnClickListener {
            media_player_layout.visibility = View.VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position
            if (app.currentMediaPlayerId == articlesList[currentArticlePosition]?.audioFileId) {
                handleMediaButtonActions()
            } else {
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }

                // Once a track has started, the old player is stopped, reset and released before
                // the new one is built.
                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                    mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
                }

                //Obtain Audio Focus Here
                if (isAudioFocusGained()) {
                    startMediaPlayer()
                }
            }
        }
    }

    /*
     *************************************************************************************************
     *************************************************************************************************
     *************************************** MEDIA PLAYER ACTIONS ************************************
     *************************************************************************************************
     *************************************************************************************************
     */

    //Media Playback Speed
    private fun setPlayBackSpeed() {
        // Applies the speed stored in ReaderApplication to the current player.
        try {
            // On API 23 and later, setting playbackParams on a player that is not yet prepared can
            // throw. When that happens, the player is rebuilt at the default 1.0x and restarted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mediaPlayer?.playbackParams =
                    PlaybackParams().setSpeed(app.mediaPlayerPlayBackSpeed)
            }
        } catch (e: Exception) {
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

        // A paused player is paused again after the new speed is set, so a speed change keeps it
        // paused.
        if (mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayer?.pause()
        }
    }

    /**
     * Runs when a track plays to its end. It resets the row and bar icons, lets the screen sleep,
     * releases the player and saves position 0 for the finished audio. It then looks for the next
     * Type15 item after the current one and loads its length, saved position, title and duration
     * into the bar without starting it.
     */
    private fun onMediaCompleted() {
        if (articlesList != null) {
            //Reset Media Player
            mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
            media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)

            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            mediaPlayer = null
            mediaPlayerState = MEDIA_PLAYER_NOT_STARTED

            //Save Lastplayed Timings
            app.setLastPlayedTiming(articlesList[currentArticlePosition]!!.audioFileId!!, 0)

            //Check if next article is available. If yes, Highlight the article in screen
            //The search starts from the top again once the last article was played
            var currentMediaPlayerId = 0
            // The search starts after the current item, or at 0 when that item was last. With 10
            // items and the current one at index 9, it begins at index 0; items before the start
            // index are not revisited.
            val startPosition =
                if (currentArticlePosition < articlesList.size - 1) currentArticlePosition + 1 else 0
            for (i in startPosition until articlesList.size) {
                // A null loading footer inside the search range is passed over.
                if (articlesList[i]?.type?.value == ArticleType.Type15.value) {
                    currentArticlePosition = i
                    // Here the seek bar maximum comes from the item's audioLength, not from the
                    // player's duration as in startMediaPlayer.
                    media_player_seek_bar.max = articlesList[currentArticlePosition]!!.audioLength!!
                    currentMediaPlayerId = articlesList[currentArticlePosition]!!.audioFileId!!

                    media_player_seek_bar.progress = app.getLastPlayedTiming(currentMediaPlayerId)
                    article_home_media_player_title.text =
                        articlesList[currentArticlePosition]?.title
                    article_home_media_player_total_length.text =
                        milliSecondsToMinutesAndSeconds(articlesList[currentArticlePosition]?.audioLength!!)
                    break
                }
            }
        }
    }

    /**
     * Both paths first put the animation drawable on the play/pause button and disable it. Hiding
     * then stops the animation, enables the button and shows pause or play by state, so in the
     * not-started state the animation frame stays on the button.
     */
    private fun showOrHideBufferingAnimation(isShow: Boolean) {
        media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        media_player_icon_play_pause.isEnabled = false
        val buffering = media_player_icon_play_pause.drawable as AnimationDrawable
        if (isShow) {
            buffering.start()
        } else {
            buffering.stop()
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
     * With true, builds a new main-looper handler and a runnable that, while playing, copies the
     * player position into the seek bar and saves it per audio id every 1000 ms. The runnable
     * reposts itself while paused too, so ticks resume with playback. False removes the pending
     * runnable, and it must follow a true call, since the handler is lateinit.
     */
    fun activateHandler(isActive: Boolean) {
        if (isActive) {
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = object : Runnable {
                override fun run() {
                    if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                        media_player_seek_bar.progress = mediaPlayer!!.currentPosition
                        app.setLastPlayedTiming(
                            articlesList[currentArticlePosition]!!.audioFileId!!,
                            mediaPlayer!!.currentPosition
                        )
                    }
                    mediaPlayerHandler.postDelayed(mediaPlayerRunnable, 1000)
                }
            }
            //Rerun this Handler
            activity?.let {
                // The first tick runs at once on the UI thread, and only when the fragment has an
                // activity; later ticks come from postDelayed.
                activity?.runOnUiThread(mediaPlayerRunnable)
            }
            isMediaPlayerHandlerRunning = true
        } else { //Pause the handler
            isMediaPlayerHandlerRunning = false
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
    }

    /**
     * Routes a play/pause tap by state. Not started builds a new player and paused resumes, both
     * only after audio focus is granted; playing pauses. Any exception in these steps falls back
     * to building a fresh player.
     */
    private fun handleMediaButtonActions() {
        try {
            when (mediaPlayerState) {
                MEDIA_PLAYER_NOT_STARTED -> {
                    //Obtain Audio Focus Here and Start Media Player
                    if (isAudioFocusGained()) {
                        startMediaPlayer()
                    }
                }

                MEDIA_PLAYER_PLAYING -> {
                    pauseMediaPlayer()
                }

                MEDIA_PLAYER_PAUSED -> {
                    //Obtain Audio Focus Here and Resume Media Player
                    if (isAudioFocusGained()) {
                        resumeMediaPlayer()
                    }
                }
            }
        } catch (e: Exception) {
            startMediaPlayer()
        }
    }

    /**
     * Builds a new player for the item at currentArticlePosition and prepares it asynchronously
     * from a fixed base path joined with the item's audioURL. The bar shows the title, the pause
     * icon and the buffering animation at once, and ReaderApplication records the audio id as
     * current. The prepare, error, info and buffering listeners are attached to this player here,
     * and the seek bar listener is replaced.
     */
    private fun startMediaPlayer() {
        article_home_media_player_title.text = articlesList[currentArticlePosition]?.title
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        app.currentMediaPlayerId = articlesList[currentArticlePosition]?.audioFileId!!
        showOrHideBufferingAnimation(true)
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://audio-cdn.example/audio-book/" + articlesList[currentArticlePosition]?.audioURL)
        mediaPlayer?.prepareAsync()
        // Once prepared, the seek bar takes the real duration and playback starts at the stored
        // speed, then seeks to the saved position for this audio id. The progress handler starts
        // if idle, and the state becomes playing before the animation is hidden, so the button
        // ends on the pause icon.
        mediaPlayer?.setOnPreparedListener { mp ->
            media_player_seek_bar.max = mediaPlayer!!.duration
            article_home_media_player_total_length.text =
                milliSecondsToMinutesAndSeconds(mediaPlayer!!.duration)

            mediaPlayer?.start()
            // The speed is applied before the state becomes playing; from the not-started state
            // this leaves the new player running.
            setPlayBackSpeed()
            mediaPlayer?.seekTo(app.getLastPlayedTiming(articlesList[currentArticlePosition]?.audioFileId!!))
            if (!isMediaPlayerHandlerRunning) {
                mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
                activateHandler(true)
            }
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            refreshMediaPlayerArticles()
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            showOrHideBufferingAnimation(false)
            // On completion the saved position for this audio is reset to 0 before
            // onMediaCompleted moves the bar to the next item.
            mediaPlayer?.setOnCompletionListener {
                app.setLastPlayedTiming(articlesList[currentArticlePosition]?.audioFileId!!, 0)
                onMediaCompleted()
            }
        }

        mediaPlayer!!.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                // A playback error after preparation releases the player and calls startMediaPlayer
                // again; an error before it (or in that rebuild) stops the player, so a source that
                // always fails does not loop.
                mediaPlayer!!.reset()
                mediaPlayer!!.release()
                mediaPlayer = null
                if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                    stopMediaPlayer()
                } else {
                    mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
                    startMediaPlayer()
                }
                return true
            }
        })

        // Buffering start and end events switch the animation on and off; returning true marks
        // every info event as handled.
        mediaPlayer!!.setOnInfoListener(object : MediaPlayer.OnInfoListener {
            override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    showOrHideBufferingAnimation(true)
                }

                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    showOrHideBufferingAnimation(false)
                }
                return true
            }
        })

        // Buffered length is duration / 100 * percent, with the integer division done first. For a
        // 245000 ms track at 40 percent this gives 2450 * 40 = 98000 ms.
        mediaPlayer!!.setOnBufferingUpdateListener { mp, percent ->
            media_player_seek_bar.secondaryProgress = mp!!.duration / 100 * percent
        }

        // onProgressChanged updates the elapsed-time text for both user drags and handler ticks.
        media_player_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                article_home_media_player_current_length.text =
                    milliSecondsToMinutesAndSeconds(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Dragging stops the progress handler, so its one-second updates do not pull the
                // thumb back while the user holds it.
                if (isMediaPlayerHandlerRunning) {
                    activateHandler(false)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // On release the player seeks only if a track is loaded, and then the handler
                // restarts.
                if ((mediaPlayerState == MEDIA_PLAYER_PLAYING) || (mediaPlayerState == MEDIA_PLAYER_PAUSED)) {
                    mediaPlayer!!.seekTo(seekBar!!.progress)
                }
                if (!isMediaPlayerHandlerRunning) {
                    activateHandler(true)
                }
            }
        })
    }

    /**
     * Pauses and marks the pause as manual, so a later focus gain leaves it paused; the focus
     * listener clears the mark for transient losses. The screen may sleep again.
     */
    private fun pauseMediaPlayer() {
        isMediaPlayerManuallyPaused = true
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Restarts a paused player, clears the manual-pause mark and keeps the screen on.
     */
    private fun resumeMediaPlayer() {
        isMediaPlayerManuallyPaused = false
        media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Full teardown. It stops the progress handler, resets the row icon, hides the bar, releases
     * the player and audio focus, and sets the current audio id in ReaderApplication to 0.
     */
    private fun stopMediaPlayer() {
        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = false
        }
        mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_play_red)
        media_player_layout.visibility = View.GONE

        // The released player is set to null and its audio focus given up, so later focus
        // callbacks, taps or stops find no player.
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
     * Signals a change on each Type15 row so the adapter rebinds those rows with the current play
     * state.
     */
    private fun refreshMediaPlayerArticles() {
        if (articlesList != null) {
            for (i in 0 until articlesList.size) {
                if (articlesList[i]?.type == ArticleType.Type15) {
                    articles_home_list.adapter?.notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Set by isAudioFocusGained on each call; releaseAudioFocus uses whatever it last stored.
     */
    lateinit var audioManager: AudioManager

    @RequiresApi(Build.VERSION_CODES.O)
    lateinit var audioFocusRequest: AudioFocusRequest

    lateinit var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener
    /**
     * True after a pause through pauseMediaPlayer, by tap or lifecycle; the focus listener reads
     * it to decide whether a focus gain resumes playback.
     */
    var isMediaPlayerManuallyPaused = false

    //Obtain Foreground Audio Focus
    @Suppress("DEPRECATION")
    fun isAudioFocusGained(): Boolean {
        // Requests focus whenever a track starts or a paused one resumes, and returns true only
        // for AUDIOFOCUS_REQUEST_GRANTED. Below API 26 it uses the deprecated listener call for
        // AUDIOFOCUS_GAIN on the music stream; from API 26 it sends the transient request built in
        // onCreateView.
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var requestGranted = 0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Request audio focus for playback
            requestGranted = audioManager.requestAudioFocus(
                audioFocusChangeListener, AudioManager.STREAM_MUSIC,  // Stream type
                AudioManager.AUDIOFOCUS_GAIN
            ) // Length
        } else {
            requestGranted = audioManager.requestAudioFocus(audioFocusRequest)
        }

        // Check the result
        if (requestGranted == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true
        }
        return false
    }

    /**
     * Gives up focus through the same API level branch as the request, passing the same listener
     * or request object that isAudioFocusGained used.
     */
    @Suppress("DEPRECATION")
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        } else {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        }
    }
}
