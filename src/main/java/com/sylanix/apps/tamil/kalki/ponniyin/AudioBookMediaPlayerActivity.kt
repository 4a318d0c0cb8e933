/*
 * Runs the audiobook player screen and turns taps into commands for AudioBookMediaPlayerService.
 * Each command is an action string plus ids put on the one shared serviceIntent, which is then
 * started. If the book's files are missing, it downloads the zip first. It then builds a flat list
 * of section headers and audio chapters for the RecyclerView and binds to the service, whose
 * delegate callbacks keep the seek bar, play button, sleep timer and chapter list current. Users
 * without a reward see an interstitial before chapter changes, and postAdShowAction holds the
 * command to send once that ad closes. A loaded rewarded ad shows the break-free banner, and
 * earning it sets reward flags on ReaderApplication.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookMeta
import com.sylanix.apps.tamil.kalki.ponniyin.data.ChapterData
import com.sylanix.apps.tamil.kalki.ponniyin.data.SectionMeta
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.AudioBookMediaPlayerChapterDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.AudioBookMediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.AudioBookMediaPlayerTimerDialog
import com.sylanix.apps.tamil.kalki.ponniyin.services.AudioBookMediaPlayerService
import com.sylanix.apps.tamil.kalki.ponniyin.view.AudioBookMediaPlayerAdapter

/**
 * Plays three roles: it receives chapter clicks from the list adapter, it is the ServiceConnection
 * passed to bindService, and it is the delegate the bound service calls with playback updates.
 */
class AudioBookMediaPlayerActivity : AppCompatActivity(), AudioBookMediaPlayerChapterDelegate,
    ServiceConnection, AudioBookMediaPlayerDelegate {

    /**
     * Set just before loadInterstitialAd and read by onAdDismissed. A value that matches none of
     * the four commands checked there sends nothing after the ad. It is never cleared after use,
     * so it keeps its value until the next assignment.
     */
    private var postAdShowAction: String = ""

    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy. onDestroy unbinds
     * only when it is set.
     */
    private var serviceBound: Boolean = false
    /**
     * Stays null until the binder arrives. updateTotalTime force-unwraps it, so that callback only
     * works once the connection exists.
     */
    private var audioBookService: AudioBookMediaPlayerService? = null
    private var bookMeta: BookMeta? = null
    /**
     * Index into chaptersList saved by onClickChapter, so that onAdDismissed can start the same
     * chapter after the ad. Both places cast the row to ChapterData, so the index must point at a
     * chapter row, not a section header.
     */
    private var clickedChapterAdapterPosition: Int = 0
    private var interstitialAd: InterstitialAd? = null
    /**
     * True while the user drags the seek bar thumb. updateOnGoingTime skips progress updates
     * meanwhile, so playback ticks do not pull the thumb away from the finger.
     */
    var isSeekbarTouched = false
    /**
     * Set by updateRecyclerViewAdapter before its programmatic scroll and cleared when scrolling
     * goes idle. The scroll listener uses it so that its own scrolls never collapse the bottom
     * sheet.
     */
    var isRVScrolledBySmoothScroller = false
    /**
     * Assigned in openBottomSheet. The chapter list's scroll listener reads it only when a scroll
     * happens, which is after onCreate has finished.
     */
    private lateinit var bottomSheetBehaviour: BottomSheetBehavior<CoordinatorLayout>
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Non-null once a rewarded ad has loaded. showOrHideRewardView and showRewardedAds use that to
     * decide whether the break-free offer can be made.
     */
    var mRewardedAd: RewardedAd? = null

    /**
     * Started while the player buffers and cancelled otherwise. If buffering lasts the full
     * countdown, onFinish shows the connection alert.
     */
    lateinit var poorInternetAlertTimer: CountDownTimer
    /**
     * Stops a second alert from stacking on one that is still open. It resets when that dialog's
     * callback runs.
     */
    var isPoorInternetPopupShowing = false

    /**
     * One Intent reused for every command. putExtra only overwrites the keys it names, so extras
     * such as BookId from an earlier command stay on it for later commands that do not set them.
     */
    lateinit var serviceIntent: Intent

    /**
     * Resolved on first access. The cast requires the application object to be a
     * ReaderApplication.
     */
    internal val app: ReaderApplication by lazy {
        (application as ReaderApplication)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_book_media_player)

        // Logs the Audio_Book event each time this screen is created.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "Audio_Book")

        // Must exist before launch or download handling below, because performLaunchActions and
        // the download success callback put extras on it and start it.
        serviceIntent = Intent(this, AudioBookMediaPlayerService::class.java)

        // Only users without a reward try to load a rewarded ad. The banner is hidden first, so
        // nothing offers the ad until it is actually available.
        if (!app.isUserRewarded) {
            hideBreakFreeBanner()

            RewardedAd.load(
                this,
                adIdRewarded,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    // A failed load leaves mRewardedAd null. The banner stays hidden, and a
                    // break-free tap falls to the message branch of showRewardedAds.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                    }

                    // Stores the ad before showOrHideRewardView runs, since that method shows the
                    // banner only when mRewardedAd is non-null.
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        mRewardedAd = rewardedAd
                        showOrHideRewardView()
                        mRewardedAd?.fullScreenContentCallback = OnCreateRewardedAdCallback(this@AudioBookMediaPlayerActivity)
                    }
                }
            )
        }

        // The banner is shown only once the rewarded ad has loaded.
        showOrHideRewardView()

        // Falls back to currentPlayingBookId, which is state kept outside this class, when the
        // launching intent has no BookId.
        val bookId = intent.getIntExtra("BookId", currentPlayingBookId)

        // Plays from local data only when both checks pass. For bookId 7, the file 7.json must
        // exist under filesDir/7 and 7 must be among the downloaded audio book ids. Otherwise
        // downloadFile fetches the zip and calls performLaunchActions from its success callback.
        if (app.hasLocalAssetFile( filesDir.absolutePath + "/" + bookId, "${bookId}.json")
            && app.getDownloadedAudioBookIds().contains(bookId))
        {
            performLaunchActions()
        } else {
            downloadFile()
            log("Download file")
        }

        // Forces the light theme for the app while this screen is in use.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Wires every player control. It runs after the launch branch above, but that branch only
        // sends intents and binds, and the bound callbacks arrive later.
        openBottomSheet()

        val appBarLayout = findViewById<AppBarLayout>(R.id.view_app_bar_layout)
        // verticalOffset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses. With scrimVisibleHeightTrigger 300 and offset -260 the sum is 40, which is at
        // most 50, so the scrim colour is applied and the custom action bar appears.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            if (findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).scrimVisibleHeightTrigger + verticalOffset <= 50) {
                findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).setContentScrimResource(R.color.colorPrimary)
                log("VISIBILITY_CALLED$verticalOffset")
                log("VISIBILITY_CALLED_SCRIMMED${findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).scrimVisibleHeightTrigger}")
                findViewById<RelativeLayout>(R.id.view_media_player_action_bar).visibility = View.VISIBLE
            } else {
                log("INVISIBILITY_CALLED_SCRIMMED${findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).scrimVisibleHeightTrigger}")
                findViewById<RelativeLayout>(R.id.view_media_player_action_bar).visibility = View.INVISIBLE
            }
        })

        findViewById<ImageView>(R.id.book_audio_menu_bookmark).setOnClickListener {
            bookmarkAudio()
        }

        findViewById<LinearLayout>(R.id.toolbar_break_free_layout).setOnClickListener {
            showRewardedAds()
        }

        findViewById<ImageView>(R.id.book_audio_menu_nav_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.book_audio_menu_read_book).setOnClickListener {
            // While audio plays, a dialog asks first. The first choice opens the reader with
            // playback left running. The second sends a play/pause toggle before opening the
            // reader.
            if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
                askUser(
                    "\u0ba4\u0bc7\u0bb0\u0bcd\u0bb5\u0bc1 \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd",
                    "\u0b95\u0bc7\u0b9f\u0bcd\u0b95\u0bc1\u0bae\u0bcd \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0bb5\u0bc1\u0b9f\u0ba9\u0bcd \u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4\u0bc1 \u0baa\u0b9f\u0bbf\u0b95\u0bcd\u0b95 \u0bb5\u0bbf\u0bb0\u0bc1\u0bae\u0bcd\u0baa\u0bc1\u0b95\u0bbf\u0bb1\u0bc0\u0bb0\u0bcd\u0b95\u0bb3\u0bbe?",
                    Pair("\u0b86\u0bae\u0bcd", { openBookToRead(true) }),
                    Pair("\u0b87\u0bb2\u0bcd\u0bb2\u0bc8", { openBookToRead(false) })
                )
            } else {
                // When not playing, opens the reader at the currently playing section and chapter,
                // page 0, with no dialog. This is the same intent openBookToRead builds.
                val intent = Intent(this, BookReaderActivity::class.java)
                intent.putExtra("BookId", currentPlayingBookId)
                intent.putExtra("SectionId", currentPlayingSectionId)
                intent.putExtra("ChapterId", currentPlayingChapterId)
                intent.putExtra("PageId", 0)
                app.setBookData(currentPlayingBookId)

                startActivity(intent)
            }
        }

        // Fires onFinish 10000 ms after start() unless cancelled by showBufferingAnimation(false).
        // Ticks every 1000 ms are ignored.
        poorInternetAlertTimer = object : CountDownTimer(10000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                // The flag is set before the dialog is posted, so another finish arriving while
                // the alert is open shows nothing.
                if (!isPoorInternetPopupShowing) {
                    isPoorInternetPopupShowing = true

                    this@AudioBookMediaPlayerActivity.runOnUiThread {
                        this@AudioBookMediaPlayerActivity.showMessage(
                            "\u0b95\u0bbe\u0ba4\u0bcd\u0ba4\u0bbf\u0bb0\u0bc1\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd!",
                            "\u0b85\u0ba9\u0bcd\u0baa\u0bc1\u0b9f\u0ba9\u0bcd \u0ba4\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b87\u0ba3\u0bc8\u0baf\u0ba4\u0bcd\u0ba4\u0bc8 \u0b9a\u0bb0\u0bbf \u0baa\u0bbe\u0bb0\u0bcd\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd \u0b85\u0bb2\u0bcd\u0bb2\u0ba4\u0bc1 \u0b9a\u0bbf\u0bb1\u0bbf\u0ba4\u0bc1 \u0ba8\u0bc7\u0bb0\u0bae\u0bcd \u0b95\u0bb4\u0bbf\u0ba4\u0bcd\u0ba4\u0bc1 \u0bae\u0bc0\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd."
                        ) {
                            // Cleared when the dialog's callback runs, so a later buffering stall
                            // can alert again.
                            isPoorInternetPopupShowing = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the in-player remove-ads view and the toolbar break-free entry together.
     * hideBreakFreeBanner below hides both.
     */
    private fun showBreakFreeBanner() {
        findViewById<LinearLayout>(R.id.view_media_player_remove_ads_view).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.toolbar_break_free_layout).visibility = View.VISIBLE
    }

    private fun hideBreakFreeBanner() {
        findViewById<LinearLayout>(R.id.view_media_player_remove_ads_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.toolbar_break_free_layout).visibility = View.GONE
    }

    /**
     * Called from the read-book dialog, which appears only while playing. When isContinue is
     * false, the play/pause toggle therefore pauses playback before the reader opens.
     */
    internal fun openBookToRead(isContinue: Boolean) {
        if (!isContinue) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.getAudioBookControlPlayPause()
            )

            // Sends the pause before startActivity, so the command is queued while this screen is
            // still in front.
            startServiceIntent()
        }

        val intent = Intent(this, BookReaderActivity::class.java)
        intent.putExtra("BookId", currentPlayingBookId)
        intent.putExtra("SectionId", currentPlayingSectionId)
        intent.putExtra("ChapterId", currentPlayingChapterId)
        intent.putExtra("PageId", 0)
        app.setBookData(currentPlayingBookId)

        startActivity(intent)
    }

    /**
     * Uses app.audioBookData for the file name, folder, size and url. When it is null the let
     * block is skipped and neither callback runs.
     */
    private fun downloadFile() {

        val audioBookData = app.audioBookData

        audioBookData?.let {
            downloadUpdatedAudioZipFile(
                "${it.id}.zip",
                "${it.id}",
                it.downloadSize * 1024,
                getString(R.string.please_wait),
                getString(R.string.book_download_message)
            ,"https://books.example/books/store/tamil/${it.id}.zip"
            ,
                {
                    // Adds the book to the shelf and marks it downloaded only when its id is not
                    // there yet. This keeps a repeat download from adding a duplicate shelf entry.
                    if (!app.getShelfBookIds().contains(audioBookData.id)) {
                        updateShelf(app, audioBookData)
                        app.bookDownloaded(audioBookData.id)
                    }

                    // The audio shelf is updated on every successful download. Launch handling
                    // then starts from the new local files.
                    updateAudioShelf(app, audioBookData)

                    performLaunchActions()
                },
                {
                    // On failure, a message is shown and the screen closes when it is dismissed.
                    showMessage(
                        "\u0bae\u0ba9\u0bcd\u0ba9\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd!",
                        "\u0b9a\u0bbf\u0bb1\u0bbf\u0ba4\u0bc1 \u0ba8\u0bc7\u0bb0\u0bae\u0bcd \u0b95\u0bb4\u0bbf\u0ba4\u0bcd\u0ba4\u0bc1 \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd"
                    ) {
                        finish()
                    }
                }
            )
        }
    }

    /**
     * With an ad loaded, it covers the screen with the loading view and asks the user. The first
     * choice stops any started playback and shows the ad. The second shows a note, restores the
     * screen and leaves the user unrewarded. With no ad loaded, a message is shown and the screen
     * is restored.
     */
    private fun showRewardedAds() {

        if (mRewardedAd != null) {
            showLoadingView()

            askUser(
                "\u0b85\u0ba9\u0bcd\u0baa\u0bbe\u0bb0\u0bcd\u0ba8\u0bcd\u0ba4 \u0bb5\u0bbe\u0b9f\u0bbf\u0b95\u0bcd\u0b95\u0bc8\u0baf\u0bbe\u0bb3\u0bb0\u0bcd\u0b95\u0bb3\u0bc7!",
                "\u0b85\u0b9f\u0bc1\u0ba4\u0bcd\u0ba4 12 \u0bae\u0ba3\u0bbf \u0ba8\u0bc7\u0bb0\u0ba4\u0bcd\u0ba4\u0bbf\u0bb1\u0bcd\u0b95\u0bc1 \u0b8e\u0ba8\u0bcd\u0ba4 \u0bb5\u0bbf\u0ba4 \u0bb5\u0bbf\u0bb3\u0bae\u0bcd\u0baa\u0bb0\u0bae\u0bc1\u0bae\u0bcd \u0b87\u0ba9\u0bcd\u0bb1\u0bbf \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0bb5\u0bc8 \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1 \u0bae\u0b95\u0bbf\u0bb4 \u0baa\u0bbf\u0ba9\u0bcd\u0bb5\u0bb0\u0bc1\u0bae\u0bcd \u0bb5\u0bbf\u0bb3\u0bae\u0bcd\u0baa\u0bb0\u0ba4\u0bcd\u0ba4\u0bc8 \u0b92\u0bb0\u0bc1 \u0bae\u0bc1\u0bb1\u0bc8 \u0baa\u0bbe\u0bb0\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd",
                Pair("\u0b9a\u0bae\u0bcd\u0bae\u0ba4\u0bae\u0bcd", {
                    // Sends stop only when the player has been started at all, so the service is
                    // not started just to stop nothing.
                    if (audioBookMediaPlayerState != "mediaPlayerNotStarted") {
                        serviceIntent.putExtra("MediaPlayerActionKeyValue", app.audioBookControlStop)
                        startServiceIntent()
                    }

                    if (mRewardedAd != null) {
                        mRewardedAd?.show(
                            this
                        ) {
                            // Clearing isAdsbreak and setting isUserRewarded makes performOnClick
                            // and onClickChapter send commands directly, with no interstitial. The
                            // timestamp is stored through setRewardedTimeStamp.
                            app.isAdsbreak = false
                            app.isUserRewarded = true
                            app.setRewardedTimeStamp()

                            showOrHideRewardView()
                        }
                    }
                }),
                Pair(
                    "\u0bb5\u0bc7\u0ba3\u0bcd\u0b9f\u0bbe\u0bae\u0bcd", {
                        showMessage(
                            "\u0b95\u0bc1\u0bb1\u0bbf\u0baa\u0bcd\u0baa\u0bc1",
                            "\u0ba4\u0bbe\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b8e\u0baa\u0bcd\u0baa\u0bcb\u0ba4\u0bc1 \u0bb5\u0bc7\u0ba3\u0bcd\u0b9f\u0bc1\u0bae\u0bcd \u0b8e\u0ba9\u0bcd\u0bb1\u0bbe\u0bb2\u0bc1\u0bae\u0bcd \u0b87\u0ba8\u0bcd\u0ba4 Break Free \u0baa\u0b9f\u0bcd\u0b9f\u0ba9\u0bc8 \u0b85\u0bb4\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0bb5\u0ba4\u0bbf\u0ba9\u0bcd \u0bae\u0bc2\u0bb2\u0bae\u0bcd \u0b8e\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0b86\u0b9f\u0bbf\u0baf\u0bcb\u0b95\u0bcd\u0b95\u0bb3\u0bc8 \u0b8e\u0ba8\u0bcd\u0ba4 \u0bb5\u0bbf\u0ba4\u0ba4\u0bcd \u0ba4\u0b9f\u0bc8\u0baf\u0bc1\u0bae\u0bcd \u0b87\u0bb2\u0bcd\u0bb2\u0bbe\u0bae\u0bb2\u0bcd \u0ba8\u0bc0\u0b99\u0bcd\u0b95\u0bb3\u0bcd \u0bb5\u0bbf\u0bb0\u0bc1\u0bae\u0bcd\u0baa\u0bc1\u0bae\u0bcd \u0ba8\u0bc7\u0bb0\u0ba4\u0bcd\u0ba4\u0bbf\u0bb2\u0bcd \u0b95\u0bc7\u0b9f\u0bcd\u0b9f\u0bc1 \u0bae\u0b95\u0bbf\u0bb4\u0bb2\u0bbe\u0bae\u0bcd. \u0ba8\u0ba9\u0bcd\u0bb1\u0bbf"
                        ) {}
                        hideLoadingView()
                        app.isUserRewarded = false
                    }
                ),
                false
            )
        } else {
            showMessage(
                "\u0bae\u0ba9\u0bcd\u0ba9\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd!",
                "\u0b9a\u0bbf\u0bb1\u0bbf\u0ba4\u0bc1 \u0ba8\u0bc7\u0bb0\u0bae\u0bcd \u0b95\u0bb4\u0bbf\u0ba4\u0bcd\u0ba4\u0bc1 \u0bae\u0bc1\u0baf\u0bb1\u0bcd\u0b9a\u0bbf \u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd"
            ) {}

            hideLoadingView()
            app.isUserRewarded = false
        }
    }

    /**
     * Has three outcomes: rewarded users get the banner hidden; unrewarded users with a loaded ad
     * get it shown with a click handler; otherwise the banner is left as it is. It is called from
     * onCreate, after an ad loads, after a reward, and when the service connects.
     */
    private fun showOrHideRewardView() {
        if (app.isUserRewarded) {
            hideBreakFreeBanner()
        } else if (mRewardedAd != null) {
            showBreakFreeBanner()
            findViewById<LinearLayout>(R.id.view_media_player_remove_ads_view).setOnClickListener {
                showRewardedAds()
            }
        }
    }

    /**
     * Chooses what to start from the MediaPlayerIntentFrom extra. Launch, book reader, bookmark
     * and notification are handled, and any other value does nothing. Each branch fills
     * chaptersList before talking to the service, because isAudioChapter and later callbacks read
     * that list.
     */
    private fun performLaunchActions() {
        val intentFrom = intent.getStringExtra("MediaPlayerIntentFrom")

        if (intentFrom == app.getAudioBookIntentFromLaunch()) {
            val currentPlayingBook = intent.getIntExtra(
                "BookId",
                app.lastPlayedAudioBookId
            )
            populateChaptersView(currentPlayingBook)

            // The stored value must be present and hold three dash-separated integers. For
            // example, "2-5-90000" resumes section 2, chapter 5 at 90000 ms.
            val lastTimestamp = app.getAudioBookLastTiming(currentPlayingBook)

            val lastTimings = lastTimestamp?.split("-")

            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.audioBookControlInitMediaData
            )
            serviceIntent.putExtra("BookId", currentPlayingBook)
            serviceIntent.putExtra("SectionId", lastTimings!![0].toInt())
            serviceIntent.putExtra("ChapterId", lastTimings[1].toInt())
            serviceIntent.putExtra("MediaPlayerLastPlayedTiming", lastTimings[2].toInt())

            // Starting keeps the service alive when this activity unbinds. Binding with
            // BIND_AUTO_CREATE delivers the binder to onServiceConnected for callbacks.
            startServiceIntent()
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
        } else if (intentFrom == app.audioBookIntentFromBookReader) {
            val bookId = intent.getIntExtra("BookId", 1001)
            val sectionId = intent.getIntExtra("SectionId", 1)
            val chapterId = intent.getIntExtra("ChapterId", 1)

            populateChaptersView(bookId)

            // Starts from time 0 only when the requested chapter has audio. Otherwise a message is
            // shown and the screen closes.
            if (isAudioChapter(sectionId, chapterId)) {
                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.getAudioBookControlPlayNewChapter()
                )
                serviceIntent.putExtra("BookId", bookId)
                // Reads the same SectionId and ChapterId extras with the same defaults as
                // sectionId and chapterId above.
                serviceIntent.putExtra("SectionId", intent.getIntExtra("SectionId", 1))
                serviceIntent.putExtra("ChapterId", intent.getIntExtra("ChapterId", 1))
                serviceIntent.putExtra("MediaPlayerLastPlayedTiming", 0)

                startServiceIntent()
                bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
            } else {
                showMessage(
                    "\u0bae\u0ba9\u0bcd\u0ba9\u0bbf\u0b95\u0bcd\u0b95\u0bb5\u0bc1\u0bae\u0bcd",
                    "\u0b87\u0ba8\u0bcd\u0ba4 \u0b85\u0ba4\u0bcd\u0ba4\u0bbf\u0baf\u0bbe\u0baf\u0ba4\u0bcd\u0ba4\u0bbf\u0bb1\u0bcd\u0b95\u0bc1 \u0b86\u0b9f\u0bbf\u0baf\u0bcb \u0b87\u0bb2\u0bcd\u0bb2\u0bc8",
                    false
                ) {
                    finish()
                }
            }

        } else if (intentFrom == app.audioBookIntentFromBookMark) {
            val bookId = intent.getIntExtra("BookId", 1001)

            populateChaptersView(bookId)

            // If nothing has played yet, the service gets the init command, as on launch.
            // Otherwise it gets the play-new-chapter command. Either way it resumes at the time
            // saved in the bookmark.
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                if (audioBookMediaPlayerState == "mediaPlayerNotStarted") {
                    app.audioBookControlInitMediaData
                } else {
                    app.getAudioBookControlPlayNewChapter()
                }
            )
            serviceIntent.putExtra("BookId", bookId)
            serviceIntent.putExtra("SectionId", intent.getIntExtra("SectionId", 1))
            serviceIntent.putExtra("ChapterId", intent.getIntExtra("ChapterId", 1))
            serviceIntent.putExtra("MediaPlayerLastPlayedTiming", intent.getIntExtra("MediaPlayerLastPlayedTiming", 0))

            startServiceIntent()
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
        } else if (intentFrom == app.audioBookIntentFromNotification) {
            // From the notification, no command is sent. The list is rebuilt for
            // currentPlayingBookId and the service is only bound, so the screen reflects what it
            // is already doing.
            populateChaptersView(currentPlayingBookId)
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Scans the whole list and returns true when a ChapterData row matches both ids and has a
     * duration above 0. Section headers are skipped, and an empty list gives false.
     */
    private fun isAudioChapter(sectionId: Int, chapterId: Int): Boolean {
        var isAudio = false

        for (item in chaptersList) {
            if (item is ChapterData) {
                if (
                    item.chapterId == chapterId
                    && item.sectionId == sectionId
                    && item.chapterDuration > 0
                ) {
                    isAudio = true
                }
            }
        }
        return isAudio
    }

    /**
     * Pauses first if playing, then covers the screen and loads an ad. Load failure, show failure
     * and dismissal all restore the screen and call onAdDismissed, so the pending command runs
     * whether or not an ad was seen.
     */
    private fun loadInterstitialAd() {
        if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.getAudioBookControlPlayPause()
            )
            startServiceIntent()
        }

        showLoadingView()

        InterstitialAd.load(
            this,
            adIdInterstitial,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    // Shows the ad as soon as it loads, since this is only reached after the user
                    // asked for a chapter change or a toggle.
                    interstitialAd!!.show(this@AudioBookMediaPlayerActivity)

                    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            hideLoadingView()
                            onAdDismissed()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            hideLoadingView()
                            onAdDismissed()
                        }
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    hideLoadingView()
                    onAdDismissed()
                }
            })
    }

    /**
     * Replays the command saved in postAdShowAction. Because loadInterstitialAd paused a playing
     * book, a saved play/pause toggle resumes it. For example, showAdAfterChapter during playback
     * pauses, shows the ad, then toggles back to playing.
     */
    internal fun onAdDismissed() {
        if (postAdShowAction == app.getAudioBookControlPlayNext()) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.getAudioBookControlPlayNext()
            )
            startServiceIntent()
        } else if (postAdShowAction == app.getAudioBookControlPlayPrevious()) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.getAudioBookControlPlayPrevious()
            )
            startServiceIntent()
        } else if (postAdShowAction == app.getAudioBookControlPlayNewChapter()) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.getAudioBookControlPlayNewChapter()
            )
            // Uses the row saved by onClickChapter and starts that chapter from 0 ms, matching
            // what a rewarded user's click sends directly.
            serviceIntent.putExtra("BookId", currentPlayingBookId)
            serviceIntent.putExtra(
                "SectionId",
                (chaptersList[clickedChapterAdapterPosition] as ChapterData).sectionId
            )
            serviceIntent.putExtra(
                "ChapterId",
                (chaptersList[clickedChapterAdapterPosition] as ChapterData).chapterId
            )
            serviceIntent.putExtra("MediaPlayerLastPlayedTiming", 0)
            startServiceIntent()
        } else if (postAdShowAction == app.getAudioBookControlPlayPause()) {
            serviceIntent.putExtra("MediaPlayerActionKeyValue", app.getAudioBookControlPlayPause())
            startServiceIntent()
        }
    }

    /**
     * Hiding the whole root layout while the loading view shows keeps the player controls out of
     * reach during ad loading and display.
     */
    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.audio_book_media_player_loading_layout).visibility = View.VISIBLE
        findViewById<CoordinatorLayout>(R.id.audio_book_media_player_root_layout).visibility = View.GONE
    }

    internal fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.audio_book_media_player_loading_layout).visibility = View.GONE
        findViewById<CoordinatorLayout>(R.id.audio_book_media_player_root_layout).visibility = View.VISIBLE
    }

    /**
     * Builds one record of seven "~"-separated fields: book id, book name, section id, section
     * name, chapter id, chapter name and current time in ms, such as "3~Name~1~Sec~4~Ch~125000".
     * When audioBookService is null, the last field is the text null.
     */
    private fun bookmarkAudio() {
        val bookmark = "${currentPlayingBookId}~" +
                "${getCurrentPlayingAudioBookName(app, currentPlayingBookId)}~" +
                "${currentPlayingSectionId}~${currentPlayingAudioBookSectionName}~" +
                "${currentPlayingChapterId}~${currentPlayingAudioBookChapterName}~" +
                "${audioBookService?.currentMediaPlayerTime}"

        val pref =
            getSharedPreferences("sylanix.reader.pref", AppCompatActivity.MODE_PRIVATE)

        // Records are stored in one preference string separated by "~~". An absent value reads as
        // empty.
        val savedBookmarks = pref.getString("PrefAudioBookmarks","")!!.trim()

        // An empty stored string splits into one empty element, so size is 1 and the new record is
        // appended without a separator.
        var bookmarks = savedBookmarks.split("~~").toMutableList()

        // With more than ten records, the one at index 10 is replaced and the list is rejoined.
        // With 12 stored records, 12 remain and only the eleventh changes.
        if (bookmarks.size > 10) {
            bookmarks[10] = bookmark
            var bookmarkText = ""

            for (i in 0 until bookmarks.size) {
                bookmarkText += if (i == 0) {
                    bookmarks[i]
                } else {
                    "~~${bookmarks[i]}"
                }
            }
            // Each replace turns pairs of spaces into one. Three passes shrink a run of 8 spaces
            // to 4, then 2, then 1.
            pref.edit().putString("PrefAudioBookmarks", bookmarkText.replace("  "," ").replace("  "," ").replace("  "," ")).apply()
        } else {
            // The "~~" separator is added only when something is already stored, so the string
            // never starts with one.
            pref.edit().putString("PrefAudioBookmarks", "${savedBookmarks}${if (savedBookmarks.isNotEmpty()) "~~$bookmark" else bookmark}".replace("  "," ").replace("  "," ").replace("  "," ")).apply()
        }
        showMessage("Bookmarks", "The Audio has been added to your favorites list.") {}
    }

    /**
     * Sets the titles, banner image and title colour, then rebuilds chaptersList. That list is
     * kept outside this class and read by the adapter, isAudioChapter, onClickChapter and
     * updateRecyclerViewAdapter. Each kept section adds a SectionMeta header followed by its
     * ChapterData rows.
     */
    private fun populateChaptersView(bookId: Int) {
        findViewById<CollapsingToolbarLayout>(R.id.view_media_player_layout_collapsing_toolbar).isTitleEnabled =
            false

        findViewById<TextView>(R.id.view_media_player_boook_name_tv).text =
            getCurrentPlayingAudioBookName(app, bookId)
        findViewById<TextView>(R.id.view_tool_bar_title_txt_view).text =
            getCurrentPlayingAudioBookName(app, bookId)
        findViewById<TextView>(R.id.view_tool_bar_title_txt_view).setTextColor(Color.WHITE)

        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).visibility = View.GONE

        showImage(
            this,
            "https://media.example/audio-book/tamil/$bookId/images/banner_$bookId.png",
            findViewById(R.id.view_media_player_image_view)
        )

        bookMeta = app.loadAudioBookMeta(bookId)

        // The metadata colour must be a string Color.parseColor accepts, such as #RRGGBB. It also
        // assumes loadAudioBookMeta returned metadata for this id.
        val audioTitleColor = bookMeta!!.audioTitleColor

        findViewById<TextView>(R.id.view_media_player_boook_name_tv).setTextColor(
            Color.parseColor(
                audioTitleColor
            )
        )

        // A new list is assigned rather than cleared, so the adapter created below holds this
        // exact list.
        chaptersList = arrayListOf()

        for (section in bookMeta!!.sections) {
            // A section whose chapters all have durations of 1 or less is left out, header
            // included.
            if (hasAtLeastOneAudio(section.audioChapters)) {
                chaptersList.add(SectionMeta(section.id, section.title))

                // Once a section qualifies, all its chapters are added, including ones with zero
                // duration. isAudioChapter treats those as having no audio.
                for (chapter in section.audioChapters) {
                    chaptersList.add(
                        ChapterData(
                            chapter.sectionId,
                            chapter.chapterId,
                            chapter.chapterName,
                            chapter.chapterDuration
                        )
                    )
                }
            }
        }

        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).adapter =
            AudioBookMediaPlayerAdapter(chaptersList, this, applicationContext)
        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).setHasFixedSize(true)
        // The custom layout manager replaces the default smooth scroll with CenterSmoothScroller,
        // which positions the playing chapter near the top quarter of the list.
        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).layoutManager =
            RecyclerViewLayoutManager(
                this
            )

        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Assumption Only if user touches it scrolled
                if (isRVScrolledBySmoothScroller) {
                    // Do nothing
                } else {
                    // Only user scrolls reach this point. Scrolling the list downward (dy > 0)
                    // collapses an expanded sheet, giving the list more room.
                    if (bottomSheetBehaviour.state != BottomSheetBehavior.STATE_COLLAPSED) {
                        if (dy > 0) {
                            bottomSheetBehaviour.state = BottomSheetBehavior.STATE_COLLAPSED
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Once stopped
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Clearing on idle ends the ignore window, so the next drag by the user counts
                    // again.
                    isRVScrolledBySmoothScroller = false
                }
            }
        })
    }

    /**
     * Returns true at the first chapter longer than 1 and false for an empty list.
     */
    private fun hasAtLeastOneAudio(chapterData: List<ChapterData>): Boolean {
        var atLeastOneAudio = false

        for (chapter in chapterData) {
            if (chapter.chapterDuration > 1) {
                atLeastOneAudio = true
                break
            }
        }

        return atLeastOneAudio
    }

    /**
     * Creates the sheet expanded and not hideable, and wires every playback control. Buttons go
     * through performOnClick, so their command is sent only after the click animation ends.
     */
    private fun openBottomSheet() {
        bottomSheetBehaviour = BottomSheetBehavior.from(findViewById<CoordinatorLayout>(R.id.bottom_sheet))
        bottomSheetBehaviour.isHideable = false
        bottomSheetBehaviour.state = BottomSheetBehavior.STATE_EXPANDED

        bottomSheetBehaviour.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The secondary play/pause button appears only while the sheet is collapsed, which
                // keeps playback control reachable when the main one is out of view.
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).visibility =
                            View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).visibility =
                            View.GONE
                    }
                    else -> {

                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        })

        findViewById<ImageView>(R.id.view_play_pause_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_play_pause_img_view),
                app.getAudioBookControlPlayPause()
            )
        }

        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_play_pause_secondary_img_view),
                app.getAudioBookControlPlayPause()
            )
        }

        findViewById<SeekBar>(R.id.view_media_player_seek_bar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Updates the elapsed-time label for both user drags and playback ticks. The progress
            // is in milliseconds, matching the max set by updateTotalTime.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.view_media_player_current_time_txt_view).text =
                    milliSecondsToMinutesAndSeconds(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isSeekbarTouched = true
            }

            // A seek is sent only when the finger lifts, not while dragging. The released progress
            // in milliseconds becomes SeekToPosition.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isSeekbarTouched = false

                serviceIntent.putExtra(
                    "MediaPlayerActionKeyValue",
                    app.audioBookControlSeeking
                )
                serviceIntent.putExtra("SeekToPosition", seekBar?.progress)
                startServiceIntent()
            }
        })

        // Below API 23 the speed button is replaced by a stop button. From API 23 the speed button
        // shows and its icon follows the current speed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<ImageView>(R.id.view_playback_speed_img_view).visibility =
                View.GONE
            findViewById<ImageView>(R.id.view_stop_img_view).visibility =
                View.VISIBLE

            findViewById<ImageView>(R.id.view_stop_img_view).setOnClickListener {
                performOnClick(
                    findViewById<ImageView>(R.id.view_stop_img_view),
                    app.audioBookControlStop
                )
            }
        } else {
            findViewById<ImageView>(R.id.view_playback_speed_img_view).visibility =
                View.VISIBLE
            findViewById<ImageView>(R.id.view_stop_img_view).visibility =
                View.GONE

            updatePlaybackSpeedButton()

            findViewById<ImageView>(R.id.view_playback_speed_img_view).setOnClickListener {
                performOnClick(
                    findViewById<ImageView>(R.id.view_playback_speed_img_view),
                    app.audioBookControlPlaybackSpeed
                )
            }
        }

        findViewById<ImageView>(R.id.view_30s_bw_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_30s_bw_img_view),
                app.audioBookControl30SBackWard
            )
        }

        findViewById<ImageView>(R.id.view_30s_fw_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_30s_fw_img_view),
                app.audioBookControl30SForward
            )
        }

        findViewById<ConstraintLayout>(R.id.view_timer_linear_layout).setOnClickListener {
            val animation =
                AnimationUtils.loadAnimation(
                    this@AudioBookMediaPlayerActivity,
                    R.anim.button_click
                )

            animation.setAnimationListener(TimerAnimationListener(this@AudioBookMediaPlayerActivity))

            findViewById<ConstraintLayout>(R.id.view_timer_linear_layout).startAnimation(animation)
        }

        findViewById<ImageView>(R.id.view_previous_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_previous_img_view),
                app.getAudioBookControlPlayPrevious()
            )
        }

        findViewById<ImageView>(R.id.view_next_img_view).setOnClickListener {
            performOnClick(
                findViewById<ImageView>(R.id.view_next_img_view),
                app.getAudioBookControlPlayNext()
            )
        }
    }

    /**
     * The dialog is shown before setDialog registers its callback. When the callback fires, it
     * dismisses the dialog and then invokes a TimerInputAction built from the dialog and this
     * activity.
     */
    internal fun showTimerInputDialog() {
        val timerDialog = AudioBookMediaPlayerTimerDialog(this)
        timerDialog.show()
        timerDialog.setDialog {
            timerDialog.dismiss()
            TimerInputAction(timerDialog, this)()
        }
    }

    /**
     * Swaps the timer icon for the progress bar and the remaining-time text. The bar's max is the
     * end time, measured in the same units updateTimerStatus later sets as progress.
     */
    internal fun showTimerView() {
        findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.GONE
        findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.VISIBLE

        findViewById<ProgressBar>(R.id.view_timer_progress).max = audioBookMediaPlayerEndTimer
    }

    /**
     * From API 26 the service must be started with startForegroundService. The platform then
     * expects the service to call startForeground soon afterwards.
     */
    fun startServiceIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * The binder must be the service's MyBinder. The activity registers itself for callbacks
     * before getExistingData, so the screen is brought up to date at once rather than waiting for
     * the next change.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        audioBookService = (service as AudioBookMediaPlayerService.MyBinder).services
        audioBookService!!.setCallback(this)
        serviceBound = true
        getExistingData()
    }

    /**
     * The platform calls this when the connection is lost, not on a normal unbind, so references
     * are dropped here without unbinding.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        audioBookService = null
        serviceBound = false
    }

    /**
     * Mirrors the sleep timer views to isAudioBookMediaPlayerTimerActive, then refreshes the list,
     * play button and total time. updateTotalTime relies on audioBookService, which
     * onServiceConnected sets just before this call.
     */
    private fun getExistingData() {
        if (isAudioBookMediaPlayerTimerActive) {
            findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.VISIBLE
            findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.GONE

            findViewById<ProgressBar>(R.id.view_timer_progress).max = audioBookMediaPlayerEndTimer
        } else {
            findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.GONE
            findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.GONE
            findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.VISIBLE
        }
        updateRecyclerViewAdapter()
        updatePlayButton()
        updateTotalTime()

        showOrHideRewardView()
    }

    /**
     * Rewarded users start the tapped chapter at once from 0 ms. Others get an interstitial first,
     * and onAdDismissed sends the same extras using the saved position. isAdsbreak is cleared in
     * both cases.
     */
    override fun onClickChapter(adapterPosition: Int) {
        app.isAdsbreak = false
        clickedChapterAdapterPosition = adapterPosition

        if (app.isUserRewarded) {
            serviceIntent.putExtra(
                "MediaPlayerActionKeyValue",
                app.getAudioBookControlPlayNewChapter()
            )
            serviceIntent.putExtra("BookId", currentPlayingBookId)
            serviceIntent.putExtra(
                "SectionId",
                (chaptersList[clickedChapterAdapterPosition] as ChapterData).sectionId
            )
            serviceIntent.putExtra(
                "ChapterId",
                (chaptersList[clickedChapterAdapterPosition] as ChapterData).chapterId
            )
            serviceIntent.putExtra("MediaPlayerLastPlayedTiming", 0)

            startServiceIntent()
        } else {
            postAdShowAction = app.getAudioBookControlPlayNewChapter()
            loadInterstitialAd()
        }
    }

    /**
     * Handles three states. In the playing and other branches, showBufferingAnimation(false) runs
     * first because it swaps in the animation drawable, and the icon set after it replaces that
     * drawable. Buffering disables both buttons and starts the animation and the 10 s alert
     * countdown.
     */
    override fun updatePlayButton() {
        if (audioBookMediaPlayerState == "mediaPlayerPlaying") {
            showBufferingAnimation(false)
            findViewById<ImageView>(R.id.view_play_pause_img_view).isEnabled = true
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).isEnabled = true

            findViewById<ImageView>(R.id.view_play_pause_img_view).setImageResource(R.drawable.ic_audio_book_media_player_pause)
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).setImageResource(R.drawable.ic_audio_book_media_player_pause)
        } else if (audioBookMediaPlayerState == "mediaPlayerBuffering") {
            findViewById<ImageView>(R.id.view_play_pause_img_view).isEnabled = false
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).isEnabled = false

            findViewById<ImageView>(R.id.view_play_pause_img_view).setImageResource(R.drawable.media_player_buffering_animation)
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).setImageResource(R.drawable.media_player_buffering_animation)

            showBufferingAnimation(true)
        } else {
            showBufferingAnimation(false)
            findViewById<ImageView>(R.id.view_play_pause_img_view).isEnabled = true
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).isEnabled = true

            findViewById<ImageView>(R.id.view_play_pause_img_view).setImageResource(R.drawable.ic_audio_book_media_player_play)
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).setImageResource(R.drawable.ic_audio_book_media_player_play)
        }
    }

    /**
     * Skipped while the user holds the thumb, so a drag is not overwritten.
     */
    override fun updateOnGoingTime(milliseconds: Int) {
        if (!isSeekbarTouched) {
            findViewById<SeekBar>(R.id.view_media_player_seek_bar).progress = milliseconds
        }
    }

    /**
     * The total time comes from the bound service. Setting it as the seek bar max keeps progress,
     * secondary progress and seeks on the same millisecond scale.
     */
    override fun updateTotalTime() {
        val totalTime = audioBookService?.totalMediaPlayTimer!!
        findViewById<TextView>(R.id.view_media_player_total_time_txt_view).text =
            milliSecondsToMinutesAndSeconds(totalTime)

        findViewById<SeekBar>(R.id.view_media_player_seek_bar).max = totalTime
    }

    /**
     * Only exactly 1.0f shows the 1x icon. Any other speed, such as 1.5f, shows the 2x icon.
     */
    override fun updatePlaybackSpeedButton() {
        if (app.audioBookMediaPlayerPlaybackSpeed == 1.0f) {
            findViewById<ImageView>(R.id.view_playback_speed_img_view).setImageResource(R.drawable.ic_audio_book_media_player_1x)
        } else {
            findViewById<ImageView>(R.id.view_playback_speed_img_view).setImageResource(R.drawable.ic_audio_book_media_player_2x)
        }
    }

    /**
     * The animation drawable is set first so that both casts to AnimationDrawable succeed,
     * whatever icon was showing. Callers that want a static icon set it afterwards.
     */
    private fun showBufferingAnimation(isBuffering: Boolean) {
        findViewById<ImageView>(R.id.view_play_pause_img_view).setImageResource(
            R.drawable.media_player_buffering_animation
        )
        findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).setImageResource(
            R.drawable.media_player_buffering_animation
        )


        val playAnimation: AnimationDrawable =
            findViewById<ImageView>(R.id.view_play_pause_img_view).drawable as AnimationDrawable
        val playSecondaryAnimation: AnimationDrawable =
            findViewById<ImageView>(R.id.view_play_pause_secondary_img_view).drawable as AnimationDrawable

        if (isBuffering) {
            playAnimation.start()
            playSecondaryAnimation.start()

            // The countdown is started on each buffering report and cancelled on every
            // non-buffering one. The alert therefore appears only when nothing but buffering is
            // reported for the full countdown.
            poorInternetAlertTimer.start()
        } else {
            playAnimation.stop()
            playSecondaryAnimation.stop()

            poorInternetAlertTimer.cancel()
        }
    }

    /**
     * Shows how much has buffered as the seek bar's secondary progress, on the same millisecond
     * scale as the playback position.
     */
    override fun updateBufferingStatus(milliSeconds: Int) {
        findViewById<SeekBar>(R.id.view_media_player_seek_bar).secondaryProgress = milliSeconds
    }

    /**
     * Sets the flag before scrolling, so the listener does not collapse the sheet for this scroll.
     * Then it scrolls to the row matching the current section and chapter and redraws every row.
     */
    override fun updateRecyclerViewAdapter() {
        isRVScrolledBySmoothScroller = true

        chaptersList.forEachIndexed { index, item ->
            if (item is ChapterData) {
                if ((currentPlayingSectionId == item.sectionId) && (currentPlayingChapterId == item.chapterId)) {
                    findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).smoothScrollToPosition(
                        index
                    )
                }
            }
        }

        findViewById<RecyclerView>(R.id.view_media_player_chapters_rv).adapter?.notifyDataSetChanged()
    }

    /**
     * Remaining time is the end time minus time played. Under 60000 it shows seconds, otherwise
     * whole minutes by integer division. Remaining 50000 gives "50s" and 630000 gives "10m".
     * Within 1000 of the end, the countdown views give way to the timer icon.
     */
    override fun updateTimerStatus() {
        findViewById<ProgressBar>(R.id.view_timer_progress).progress =
            audioBookMediaPlayerTotalPlayedTime
        findViewById<TextView>(R.id.view_timer_time_remaining_txt).text =
            if (audioBookMediaPlayerEndTimer - audioBookMediaPlayerTotalPlayedTime < 60000) {
                "${(audioBookMediaPlayerEndTimer - audioBookMediaPlayerTotalPlayedTime) / 1000}s"
            } else {
                "${(audioBookMediaPlayerEndTimer - audioBookMediaPlayerTotalPlayedTime) / 60000}m"
            }

        if (audioBookMediaPlayerTotalPlayedTime + 1000 >= audioBookMediaPlayerEndTimer) {
            findViewById<ProgressBar>(R.id.view_timer_progress).visibility = View.GONE
            findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility = View.GONE
            findViewById<ImageView>(R.id.view_timer_image_view).visibility = View.VISIBLE
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Queues the play/pause toggle and shows an interstitial. loadInterstitialAd pauses a playing
     * book first, and the toggle is sent once the ad closes or fails.
     */
    override fun showAdAfterChapter() {
        postAdShowAction = app.getAudioBookControlPlayPause()
        loadInterstitialAd()
    }

    /**
     * The command is sent only when the button's click animation ends. Stop, speed and 30 second
     * skips always go straight to the service, even for users without a reward.
     */
    private fun performOnClick(sourceImageView: ImageView, actionToPerform: String) {
        val animation =
            AnimationUtils.loadAnimation(this@AudioBookMediaPlayerActivity, R.anim.button_click)

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {

                // Users without a reward get an interstitial before next and previous. Play/pause
                // shows one only while the ads break flag is set, and the flag is cleared first so
                // only one ad is shown. A pause is done by loadInterstitialAd, so nothing is
                // replayed after that ad.
                if (!app.isUserRewarded) {
                    if (actionToPerform == app.getAudioBookControlPlayNext()) {

                        postAdShowAction = actionToPerform
                        loadInterstitialAd()
                    } else if (actionToPerform == app.getAudioBookControlPlayPrevious()) {

                        postAdShowAction = actionToPerform
                        loadInterstitialAd()
                    } else if (actionToPerform == app.getAudioBookControlPlayPause()) {
                        if (app.isAdsbreak) {
                            app.isAdsbreak = false
                            postAdShowAction = if (audioBookMediaPlayerState == "mediaPlayerPlaying") "" else actionToPerform
                            loadInterstitialAd()
                        } else {
                            serviceIntent.putExtra(
                                "MediaPlayerActionKeyValue",
                                actionToPerform
                            )
                            startServiceIntent()
                        }
                    } else {
                        serviceIntent.putExtra("MediaPlayerActionKeyValue", actionToPerform)
                        startServiceIntent()
                    }
                } else {
                    serviceIntent.putExtra("MediaPlayerActionKeyValue", actionToPerform)
                    startServiceIntent()
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })

        sourceImageView.startAnimation(animation)
    }

    /**
     * The activity is removed as the service callback before unbinding, so later updates do not
     * reach this destroyed screen. A started service keeps running after the unbind.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A buffering alert still counting down must not open a dialog on the closed screen.
        poorInternetAlertTimer.cancel()
        if (serviceBound) {
            audioBookService?.setCallback(null)
            serviceBound = false
            unbindService(this)
        }
    }

    /**
     * Only smooth scrolling differs from LinearLayoutManager; it hands every such request to a
     * CenterSmoothScroller.
     */
    inner class RecyclerViewLayoutManager(context: Context) : LinearLayoutManager(context) {
        /**
         * Used as the time to scroll one inch. At 480 dpi, calculateSpeedPerPixel gives 100 / 480,
         * about 0.21 ms per pixel.
         */
        val millisecondsPerInch = 100f

        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?,
            state: RecyclerView.State?,
            position: Int
        ) {
            val smoothScroller = CenterSmoothScroller(recyclerView?.context)
            smoothScroller.targetPosition = position
            startSmoothScroll(smoothScroller)
        }

        inner class CenterSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
            /**
             * Ignores snapPreference and aligns the point a quarter of the way down the view with
             * the point a quarter of the way down the list. With a box of 0..1000 and a view at
             * 1200..1300, that gives 250 - 1225 = -975, moving the view up until its quarter point
             * sits at 250.
             */
            override fun calculateDtToFit(
                viewStart: Int,
                viewEnd: Int,
                boxStart: Int,
                boxEnd: Int,
                snapPreference: Int
            ) = (boxStart + (boxEnd - boxStart) / 4) - (viewStart + (viewEnd - viewStart) / 4)

            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                // Divides the per-inch time by the screen density, so a scroll covers the same
                // physical distance in the same time on any screen.
                return millisecondsPerInch / displayMetrics!!.densityDpi
            }
        }
    }
}
