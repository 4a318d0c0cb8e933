/*
 * Shows one tab of the launch screen, picked by an index into the application's stored categories:
 * a promoted-app list, an articles list fetched online, or a book list, each set as the adapter of
 * one RecyclerView. Audio article rows can play through a single MediaPlayer owned by the
 * fragment, and mediaPlayerState, currentArticlePosition and the application's current media id
 * together say which track is loaded and whether it plays or is paused. Playback first asks for
 * audio focus and then prepares the player asynchronously. Once it is prepared, a one-second
 * ticker on the main looper moves the seek bar and saves the position for each audio file in the
 * application, so a later start resumes from there. Stop, focus loss, track completion, a playback
 * error and onDestroy each release the player and set it to null, so each new track gets a fresh
 * player.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData
import com.sylanix.apps.tamil.kalki.ponniyin.data.AppData
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.data.CategoryData
import com.sylanix.apps.tamil.kalki.ponniyin.data.PagerData
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.dpToPixel
import com.sylanix.apps.tamil.kalki.ponniyin.log
import com.sylanix.apps.tamil.kalki.ponniyin.milliSecondsToMinutesAndSeconds
import com.sylanix.apps.tamil.kalki.ponniyin.showImage

import kotlinx.android.synthetic.main.fragment_category.view.*

import org.json.JSONException
import org.json.JSONObject

/**
 * articleClicked and onPlay are the overrides of the two delegate interfaces, and fetchArticles
 * passes the fragment itself to ArticleHomeListAdapter as that delegate.
 */
class CategoryFragment: Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

    /**
     * Replaced as a whole by fetchArticles. The playback code indexes it with
     * currentArticlePosition and reads title, audioFileId, audioURL and audioLength from the
     * chosen item.
     */
    internal var articles: MutableList<ArticlesData> = mutableListOf()
    /**
     * -1 means no index yet. newInstance sets it directly, and onCreate reads it back from the
     * arguments only while it is still -1.
     */
    private var tabIndex: Int = -1
    /**
     * Replaced in onCreate by the stored category at tabIndex. The book adapter reads both its
     * item count and its row data from this object's pageData.
     */
    private var category: CategoryData = CategoryData()
    private val imageLoader = ImageLoader.getInstance()
    /**
     * Built in onCreate. While it is still null, the book adapter binds no rows.
     */
    private var imageOptions: DisplayImageOptions? = null
    /**
     * Casts the hosting activity's application, so its first use must come after the fragment is
     * attached, as it does in onCreate.
     */
    private val app by lazy { activity?.application as ReaderApplication }
    /**
     * All three delegates are cast from the hosting activity in onCreate, so that activity must
     * implement all three interfaces or onCreate throws ClassCastException.
     */
    private var delegate: LaunchRefreshDelegate? = null
    private var delegateBook: LaunchBookDelegate? = null
    private var delegateAppPromo: LaunchPromoDelegate? = null
    /**
     * True when either ads preference is set at creation, or after hideRemoveAdBanner runs.
     */
    private var hideAdBanner: Boolean = false
    /**
     * Request code for every activity started from articleClicked. onActivityResult matches it to
     * show the article ad on return.
     */
    internal val loadInterstitialAd: Int = 1001
    /**
     * Index into articles of the selected audio item. The click handler in onPlay sets it, and
     * onMediaCompleted moves it to the next audio article.
     */
    internal var currentArticlePosition: Int = 0
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * The three values 0, 1 and 2 are stored in mediaPlayerState. NOT_STARTED becomes PLAYING in
     * the prepared listener. PLAYING and PAUSED swap through pause and resume, and stop,
     * completion and errors return the state to NOT_STARTED.
     */
    private var MEDIA_PLAYER_NOT_STARTED = 0
    private var MEDIA_PLAYER_PAUSED = 1
    internal var MEDIA_PLAYER_PLAYING = 2
    internal var mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
    /**
     * Guards every removeCallbacks call, because the handler and runnable are lateinit and are
     * only assigned by activateHandler(true).
     */
    internal var isMediaPlayerHandlerRunning = false
    private lateinit var mediaPlayerHandler: Handler
    private lateinit var mediaPlayerRunnable: Runnable
    /**
     * The row button of the loaded track, adopted in onPlay. Stop and completion reset its icon,
     * and onMediaCompleted dereferences it with !!, so a track must be started through onPlay
     * first.
     */
    internal var mediaPlayerPlayBtn: ImageView? = null
    var isPaused = false
    /**
     * Every pauseMediaPlayer call sets it true, including the calls made on transient focus loss
     * and in onPause. Only resumeMediaPlayer sets it back to false.
     */
    var isMediaPlayerManuallyPaused = false
    /**
     * Assigned on each isAudioFocusGained call. releaseAudioFocus uses it, so focus must have been
     * requested at least once before a stop or a destroy with a live player.
     */
    lateinit var audioManager: AudioManager
    lateinit var audioFocusChangeListener: OnAudioFocusChangeListener
    /**
     * Built only on API 26 (O) and later, in onStart. Below O the listener-based focus calls are
     * used instead.
     */
    lateinit var audioFocusRequest: AudioFocusRequest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log(tabIndex.toString())
       // After the system recreates the fragment, the field is back at -1, so the index must come
       // from the "INDEX" key of the arguments that newInstance wrote.
       if (savedInstanceState != null && tabIndex == -1) {
           tabIndex = requireArguments().getInt("INDEX")
        }
        // tabIndex must be a valid index into storeData.categories at this point, or the lookup
        // throws.
        category = app.storeData.categories[tabIndex]
        // ImageLoader is a process-wide singleton, so only the first fragment to get here
        // initialises it and later ones skip the call.
        if (!imageLoader.isInited) imageLoader.init(ImageLoaderConfiguration.Builder(activity).build())
        // Only the first entry of pageData decides the failure image for the whole list, so
        // pageData must not be empty. A list of AppData falls back to the app icon and anything
        // else to the generic image.
        val isAppList = category.pageData[0] is AppData
        imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnFail(if (isAppList) R.drawable.no_app else R.drawable.no_image)
            .build()
        hideAdBanner = app.adsRemovedBannerPref || app.adsRemoved
        // These casts run once per creation. The fragment keeps the references, and the adapters
        // and click handlers reach the activity through them.
        delegate = activity as LaunchRefreshDelegate
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate
    }

    override fun onStart() {
        super.onStart()
        // The tab content is chosen by comparing the category title with two fixed literals. The
        // first literal gives the promoted-app list, the second the online articles list, and any
        // other title the book list. Both online branches show the connection message and the
        // refresh button when the device is offline.
        activity?.let {
            // The refresh button hands this tab's index back to the activity, which decides how to
            // reload.
            requireView().fragment_category_refresh_btn.setOnClickListener{
                delegate?.refreshLaunch(tabIndex)
            }
            if ((app.storeData.categories[tabIndex].title == "எமது பிற செயலிகள்")) {
                if (app.isDeviceOnline()) {
                    requireView().fragment_category_refresh_btn.visibility = GONE
                    // Posting defers the adapter swap to a later turn of the main loop. It reads
                    // app.appList at that moment and shows it in stored order, unlike
                    // populateAppListView, which shuffles.
                    Handler(Looper.getMainLooper()).post {
                        val appList = app.appList
                        requireView().articles_home_list.adapter = AppPromoListAdapter(app.getDrawable(R.drawable.ic_app_get_button)!!, it, delegateAppPromo,appList)
                    }
                }
                else {
                    requireView().fragment_category_check_connection_layout.visibility = VISIBLE
                    requireView().fragment_category_refresh_btn.visibility = VISIBLE
                }
            } else if ((app.storeData.categories[tabIndex].title == "கட்டுரைகள்")) {
                if (app.isDeviceOnline()) {
                    fetchArticles()
                } else {
                    requireView().fragment_category_check_connection_layout.visibility = VISIBLE
                    requireView().fragment_category_refresh_btn.visibility = VISIBLE
                }
            } else {
                requireView().fragment_category_check_connection_layout.visibility = GONE
                // The book adapter is set only when delegateBook is non-null. Otherwise the list
                // gets a null adapter and shows nothing.
                requireView().articles_home_list.adapter = delegateBook?.let { bookDelegate -> BookPreviewListAdapter(bookDelegate) }
            }
        }
        requireView().media_player_icon_close.setOnClickListener {
            stopMediaPlayer()
        }
        // PlaybackParams speed control exists only from API 23 (M). Older devices hide the speed
        // and restart buttons and keep the 10-second skips, and newer ones do the reverse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requireView().media_player_icon_play_back_speed.visibility = GONE
            requireView().media_player_icon_restart.visibility = GONE
        } else {
            requireView().media_player_10s_backward.visibility = GONE
            requireView().media_player_10s_forward.visibility = GONE
            // The icon follows the stored speed. A value other than the three steps leaves
            // whatever icon the layout already has.
            when (app.mediaPlayerPlayBackSpeed) {
                1.0f -> requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                1.1f -> requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                1.2f -> requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
            }
        }

        requireView().media_player_icon_play_pause?.setOnClickListener{
            handleMediaButtonActions()
        }
        // Restart seeks the player to 0 and clears the bar. With no player loaded, only the bar
        // moves.
        requireView().media_player_icon_restart.setOnClickListener {
            mediaPlayer?.seekTo(0)
            requireView().media_player_seek_bar.progress = 0
        }
        requireView().media_player_10s_backward.setOnClickListener {
            // Skips start from the last saved position, which the ticker writes at most once a
            // second, and not from the player itself. For example, a saved 65000 ms gives a seek
            // to 55000 ms, and the forward button would give 75000 ms.
            val timing = app.getLastPlayedTiming(articles[currentArticlePosition]?.audioFileId!!) - (10 * 1000)
            mediaPlayer?.seekTo(timing)
            requireView().media_player_seek_bar.progress = timing
        }
        requireView().media_player_10s_forward.setOnClickListener {
            val timing = app.getLastPlayedTiming(articles[currentArticlePosition]?.audioFileId!!) + (10 * 1000)
            mediaPlayer?.seekTo(timing)
            requireView().media_player_seek_bar.progress = timing
        }
        requireView().media_player_icon_play_back_speed.setOnClickListener{
            // Speed cycles 1.0, then 1.1, then 1.2, then back to 1.0, and only while a track is
            // loaded. The new value is stored in the application and applied at once through
            // setPlayBackSpeed.
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                when (app.mediaPlayerPlayBackSpeed) {
                    1.0f -> {
                        app.mediaPlayerPlayBackSpeed = 1.1f
                        requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_2x)
                    }
                    1.1f -> {
                        app.mediaPlayerPlayBackSpeed = 1.2f
                        requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_3x)
                    }
                    1.2f -> {
                        app.mediaPlayerPlayBackSpeed = 1.0f
                        requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
                    }
                }
                setPlayBackSpeed()
            }
        }
           // Rebuilt on every onStart, replacing the earlier listener. The O+ focus request below
           // and the pre-O request in isAudioFocusGained both pass this listener.
           audioFocusChangeListener = OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Focus returning after a transient loss resumes a loaded track only if the user
                    // did not pause it.
                    if (!isMediaPlayerManuallyPaused && mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) resumeMediaPlayer()
                    // Each focus gain restores full volume, which undoes the ducking below.
                    mediaPlayer?.setVolume(1.0f, 1.0f)
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // A permanent loss tears the player down completely, releases focus and hides
                    // the player bar.
                    stopMediaPlayer()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    pauseMediaPlayer()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    // Ducking lowers the volume to 10% rather than pausing. AUDIOFOCUS_GAIN
                    // restores it to full. After a track ends there is no player.
                    if (mediaPlayer?.isPlaying == true) mediaPlayer?.setVolume(0.1f, 0.1f)
                }
            }
        }
        // On O and later focus is requested as AUDIOFOCUS_GAIN_TRANSIENT through this object,
        // while older devices ask for AUDIOFOCUS_GAIN on STREAM_MUSIC.
        // setAcceptsDelayedFocusGain(false) means a request is either granted or refused at once
        // and never answered later.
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

    private fun fetchArticles() {
        // Shows "please wait" in the connection area until the articles arrive, then hides it.
        requireView().fragment_category_check_connection_layout.visibility = VISIBLE
        // The connection layout doubles as a progress message here, so its text is swapped and the
        // refresh button hidden while the request runs.
        requireView().fragment_category_check_connection_txt.text = resources.getString(R.string.please_wait)
        requireView().fragment_category_refresh_btn.visibility = GONE
        // The request is started from a post on the main looper. All view changes in its callback
        // go through runOnUiThread.
        Handler(Looper.getMainLooper()).post {
            app.getArticles(0, 0, false) { data ->
                articles = data
                activity?.runOnUiThread {
                    requireView().fragment_category_check_connection_layout.visibility = GONE
                    // Restores the internet message so that a later offline state shows the right
                    // text instead of the wait message.
                    requireView().fragment_category_check_connection_txt.text = resources.getString(R.string.check_internet_message)
                    // The adapter receives the freshly fetched list together with this fragment as
                    // its click and play delegate.
                    requireView().articles_home_list.adapter = ArticleHomeListAdapter(articles, this)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the parent. Every synthetic view lookup through
        // requireView depends on this view existing.
        return inflater.inflate(R.layout.fragment_category, parent,false)
    }

    // -- populateAppListView --
    internal fun populateAppListView(apps:  List<AppDataPromo>) = activity?.runOnUiThread {
        // Shuffles a new copy of the given list on each call, so the order changes every time.
        // Runs on the UI thread, and the whole call does nothing when no activity is attached.
        val appList = apps.shuffled()
        requireView().articles_home_list.adapter = AppPromoListAdapter(app.getDrawable(R.drawable.ic_app_get_button)!!, requireActivity(), delegateAppPromo,appList)
    }
    // -- populateAppListView --

    // -- Promoted app entry or section title --
    class AppDataPromo {
        /**
         * A row is either an app, filled by setApp, or a section heading, filled by setSection.
         * rating starts at 10.
         */
        var isApp = false
        var title = ""
        var subTitle = ""
        var id = ""
        var img = ""
        var rating = 10
        /**
         * Reads five keys in order after setting isApp. A missing or wrongly typed key throws
         * JSONException and leaves the fields read before it already set.
         */
        @Throws(JSONException::class)
        fun setApp(appJSON: JSONObject) {
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }
        /**
         * Only isApp and title change, so the other fields keep their defaults or earlier values.
         */
        fun setSection(title: String) {
            isApp = false
            this.title = title
        }
    }
    // View type 1 only has a title; the other types show the full app details
    class AppPromoViewHolder(rootView: View, viewType: Int, activity: FragmentActivity, delegateAppPromo: LaunchPromoDelegate?,apps: List<AppDataPromo>): RecyclerView.ViewHolder(rootView)  {
        /**
         * For view type 1 only promoTitle is assigned. setAppData touches the other three only for
         * app rows, so type 1 holders must be bound with section rows, or the lateinit access
         * throws.
         */
        lateinit var promoTitle: TextView
        lateinit var promoSubTitle: TextView
        lateinit var promoAppRating: ImageView
        lateinit var promoAppIcon: ImageView
        init {
            if(viewType == 1) {
                this.promoTitle = rootView.findViewById(R.id.promoTitle)
            } else {
                this.promoTitle = rootView.findViewById(R.id.fragment_promo_app_title)
                this.promoSubTitle = rootView.findViewById(R.id.fragment_promo_app_subtitle)
                this.promoAppRating = rootView.findViewById(R.id.fragment_promo_app_rating)
                this.promoAppIcon = rootView.findViewById(R.id.fragment_promo_app_icon)
            }

            // The click reads the id from the list passed in at construction, indexed by the
            // current adapter position. Section rows forward their id too, which is empty unless
            // set.
            rootView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val appId = apps[adapterPosition].id
                    delegateAppPromo?.launchPromoApp(appId)
                }
            }
        }
        fun setAppData(appDataPromo: AppDataPromo, activity: FragmentActivity) {
            // Ratings 10 and 9 have their own images, and every other value shows the rating-eight
            // image.
            if (appDataPromo.isApp) {
                this.promoTitle.text = appDataPromo.title
                this.promoSubTitle.text = appDataPromo.subTitle
                // The icon address is a fixed prefix followed by the entry's img value.
                showImage(activity, "https://static-cdn.example/promo/${appDataPromo.img}", this.promoAppIcon)
                val drawable = when (appDataPromo.rating) {
                    10 -> R.drawable.rating_ten
                    9 -> R.drawable.rating_nine
                    else -> R.drawable.rating_eight
                }
                this.promoAppRating.setImageResource(drawable)
            } else this.promoTitle.text = appDataPromo.title
        }
    }

    // -- hideRemoveAdBanner --
    fun hideRemoveAdBanner() = this.view?.let { rootView ->
        hideAdBanner = true
        // Does nothing and returns null when the fragment has no view yet.
        rootView.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner).visibility = GONE
    }
    // -- hideRemoveAdBanner --

    // -- Class to display list of book --
    private inner class BookPreviewListAdapter(val bookDelegate: LaunchBookDelegate): RecyclerView.Adapter<BookPreviewViewHolder> () {

        // -- Create the ViewHolder when recycling the view --
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): BookPreviewViewHolder {
            // An inner class, so it reads the fragment's current category, imageOptions, tabIndex
            // and imageLoader directly. Each holder also captures the category as it was when the
            // holder was created.
            val rootView = LayoutInflater.from(context).
                    inflate(R.layout.fragment_book_view, parent, false)
            return BookPreviewViewHolder(rootView, category, bookDelegate, activity)
        }
        // -- Create the ViewHolder when recycling the view --

        // -- Binding data to above View Holder instance --
        override fun onBindViewHolder(holderBookPreview: BookPreviewViewHolder,
                                      position: Int) {
            val data = category.pageData[position]
            // Binding is skipped while imageOptions is null or no activity is attached. A recycled
            // holder then keeps the previous row's content.
            imageOptions?.let { options -> activity?.let { holderBookPreview.setData(data, tabIndex, imageLoader,
                    options, it) } }
        }
        // -- Binding data to above View Holder instance --

        // -- getItemCount --
        override fun getItemCount(): Int {
            return category.pageData.size
        }
        // -- getItemCount --

    }
    // -- Class to display list of book --

    class BookPreviewViewHolder(rootView: View, category: CategoryData, delegate: LaunchBookDelegate, activity: FragmentActivity?): RecyclerView.ViewHolder(rootView)  {
        /**
         * The click handler indexes the category given at construction. Every item there must be a
         * BookData, or the cast below throws ClassCastException.
         */
        var thumbnail: ImageView = rootView.findViewById(R.id.fragment_book_thumbnail_img)
        var titleTextView: TextView = rootView.findViewById(R.id.fragment_book_title_txt)
        var authorTextView: TextView = rootView.findViewById(R.id.fragment_book_author_txt)
        var descTextView: TextView = rootView.findViewById(R.id.fragment_book_desc_txt)
        var readNowTextView: TextView = rootView.findViewById(R.id.fragment_book_readNow_Txt)

        init {
            rootView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val bookId = category.pageData[adapterPosition].pageId
                    val bookData = category.pageData[adapterPosition] as BookData
                    // The download address is built from the page id. For id 12, a sample book
                    // ends in 12-sample.pdf and a full book in 12.pdf.
                    val baseUrl = "https://static-cdn.example/books/store/tamil/$bookId"
                    if (bookData.isSample) {
                        val downloadSampleURL = "$baseUrl-sample.pdf"
                        delegate.downloadBook(downloadSampleURL)
                    } else {
                        val downloadBookURL = "$baseUrl.pdf"
                        // A full book download is requested only while an activity is attached,
                        // whereas samples are requested at all times.
                        activity?.also{
                            delegate.downloadBook(downloadBookURL)
                        }
                    }
                }
            }
        }
        fun setData(pageData: PagerData, tabIndex: Int, imageLoader: ImageLoader, imageOptions: DisplayImageOptions, activity : FragmentActivity) {
            // The read-now label appears only on the first tab.
            readNowTextView.visibility = if (tabIndex == 0) VISIBLE else GONE
            titleTextView.text = pageData.title
            descTextView.text = pageData.desc
            // Non-book entries keep this fixed author text. Book entries replace it with their own
            // author just below.
            authorTextView.text = "முருகன் வேலன்"
            if (pageData is BookData) {
                authorTextView.text = pageData.author
                imageLoader.displayImage(
                    "https://static-cdn.example/books/store/tamil/" + pageData.id + ".png",
                    thumbnail,
                    imageOptions
                )
                // Only book thumbnails are resized, to 80 by 105 dp converted to pixels.
                // requestLayout makes the new size take effect.
                val layoutParams = thumbnail.layoutParams
                layoutParams.height = dpToPixel(activity, 105f)
                layoutParams.width = dpToPixel(activity, 80f)
                thumbnail.requestLayout()
            }
        }
    }

    companion object {
        fun newInstance(tabIndex: Int): CategoryFragment {
            val modelFragment = CategoryFragment()
            // Setting the field directly lets the first onCreate skip the arguments. The "INDEX"
            // argument is kept for when the system recreates the fragment.
            modelFragment.tabIndex = tabIndex
            val arguments = Bundle()
            arguments.putInt("INDEX", tabIndex)
            modelFragment.arguments = arguments
            return modelFragment
        }
    }

    // -- Show the article ad when coming back from an article screen --
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return from an activity started with this code shows the ad, whatever its result
        // code. The host must be a LaunchActivity, or the cast throws.
        if (requestCode == loadInterstitialAd) {
            (activity as LaunchActivity).showArticleAd()
        }
    }
    // -- Show the article ad when coming back from an article screen --

    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        log(id.toString())
        // Types 6, 7, 13 and 14 open the list screen with the id as CATEGORY_ID. Type 8 sends the
        // search string as KEYWORD. All five also pass the type's value, and every other type
        // opens a single article by ARTICLE_ID. Every branch uses the same request code, so
        // returning from any of them shows the ad.
        when (type) {
            ArticleType.Type6 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            ArticleType.Type7 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            ArticleType.Type8 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("KEYWORD", searchString)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            ArticleType.Type13 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            ArticleType.Type14 -> {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID", id)
                intent.putExtra("TYPE", type.value)
                startActivityForResult(intent, loadInterstitialAd)
            }
            else -> {
                val intent = Intent(activity, ArticleViewActivity::class.java)
                intent.putExtra("ARTICLE_ID", id)
                startActivityForResult(intent, loadInterstitialAd)
            }
        }
    }

    // -- Playback speed and completion handling --
    internal fun setPlayBackSpeed() {
        try {
            // Applying a speed can set a paused player running. That is why the paused state is
            // reapplied at the end of this method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) mediaPlayer?.playbackParams = PlaybackParams().setSpeed(app.mediaPlayerPlayBackSpeed)
        } catch (e: Exception) {
            // If the speed cannot be applied, the player is rebuilt from scratch with the speed
            // set to the default 1.0.
            if (isMediaPlayerHandlerRunning) activateHandler(false)
            // The ticker is stopped first so that it cannot read the player while it is torn down.
            // The rebuilt player then reads the saved position again and resumes there at speed
            // 1.0.
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
            app.mediaPlayerPlayBackSpeed = 1.0f
            requireView().media_player_icon_play_back_speed.setImageResource(R.drawable.ic_media_player_1x)
            startMediaPlayer()
        }
        if (mediaPlayerState == MEDIA_PLAYER_PAUSED) mediaPlayer?.pause()
    }

    internal fun onMediaCompleted() {
        // The row button and the main button go back to play, the screen may sleep, and the player
        // is freed. The state is set so that the next press starts a new player.
        mediaPlayerPlayBtn!!.setImageResource(R.drawable.ic_media_player_play_red)
        requireView().media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mediaPlayer!!.reset()
        mediaPlayer!!.release()
        mediaPlayer = null
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        // The saved position of the finished file is reset to 0, so playing it again starts from
        // the beginning.
        app.setLastPlayedTiming(articles[currentArticlePosition]?.audioFileId!!, 0)
        // queue up the next audio article, if any
        var nextAudioPosition = if (currentArticlePosition < articles.size - 1) currentArticlePosition + 1 else 0
        for (position in nextAudioPosition until articles.size) {
            // The first Type15 article found becomes current, and the bar, title and length are
            // set up for it without starting playback. If none is found, the position stays where
            // it was.
            if (articles[position]!!.type == ArticleType.Type15) {
                currentArticlePosition = position
                requireView().media_player_seek_bar.max = articles[currentArticlePosition]?.audioLength!!
                requireView().media_player_seek_bar.progress = app.getLastPlayedTiming(articles[currentArticlePosition]?.audioFileId!!)
                requireView().article_home_media_player_title.text = articles[currentArticlePosition]?.title
                requireView().article_home_media_player_total_length.text = milliSecondsToMinutesAndSeconds(articles[currentArticlePosition]?.audioLength!!)
                return
            }
        }
    }
    // -- Playback speed and completion handling --

    // -- Methods to Show or Hide the AnimationDrawable for mediaPlayer --
    internal fun showOrHideBufferingAnimation(isBuffering: Boolean) {
        // The animation drawable is always put in first, even when hiding, because the
        // AnimationDrawable cast below depends on it. The button stays disabled while the
        // animation shows.
        requireView().media_player_icon_play_pause.setImageResource(R.drawable.media_player_buffering_animation)
        requireView().media_player_icon_play_pause.isEnabled = false
        val progressAnimation = requireView().media_player_icon_play_pause.drawable as AnimationDrawable
        if (isBuffering) {
            progressAnimation.start()
        } else {
            progressAnimation.stop()
            requireView().media_player_icon_play_pause.isEnabled = true
            // Once buffering ends, the icon follows the state. A NOT_STARTED state leaves the
            // stopped animation frame in place.
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) requireView().media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
            if (mediaPlayerState == MEDIA_PLAYER_PAUSED) requireView().media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        }
    }
    // -- Methods to Show or Hide the AnimationDrawable for mediaPlayer --

    // -- Method to Activate or De-Active Media Player Handler --
    fun activateHandler(isEnabled: Boolean) {
        if(isEnabled) {
            // Each enable creates a new Handler and Runnable, replacing the earlier pair. Callers
            // check isMediaPlayerHandlerRunning before enabling or disabling so that an earlier
            // loop is not left orphaned.
            mediaPlayerHandler = Handler(Looper.getMainLooper())
            mediaPlayerRunnable = Runnable {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                    // Position is shown and saved only while playing. Paused or idle ticks just
                    // schedule the next one.
                    requireView().media_player_seek_bar?.progress = mediaPlayer!!.currentPosition
                    app.setLastPlayedTiming(articles[currentArticlePosition]?.audioFileId!!, mediaPlayer!!.currentPosition)
                }
                // The runnable reschedules itself every 1000 ms, so the loop runs until
                // removeCallbacks is called on this same handler.
                mediaPlayerHandler.postDelayed(mediaPlayerRunnable, 1000)
            }
            // The first tick runs straight away on the UI thread, and later ticks come from the
            // handler.
            activity?.runOnUiThread(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = true
        } else {
            isMediaPlayerHandlerRunning = false
            // Disabling relies on an earlier enable, because both members are lateinit.
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
        }
    }
    // -- Method to Activate or De-Active Media Player Handler --

    // -- Method onPlay --
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?) {
        // Rows are matched to the loaded track by audio file id. A playing match shows the speaker
        // icon and a paused match keeps its icon, and both adopt this button as
        // mediaPlayerPlayBtn. Every other row shows the red play icon.
        if (app.currentMediaPlayerId == articles[position]?.audioFileId && mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else if (app.currentMediaPlayerId == articles[position]?.audioFileId && mediaPlayerState == MEDIA_PLAYER_PAUSED) {
            mediaPlayerPlayBtn = playOrPauseButtonImageView
        } else playOrPauseButtonImageView?.setImageResource(R.drawable.ic_media_player_play_red)
        // Clicking a different track stops the ticker and frees any existing player, then starts
        // the new one only if focus is granted. Clicking the loaded track toggles it through
        // handleMediaButtonActions.
        playOrPauseButtonImageView?.setOnClickListener {
            requireView().media_player_layout.visibility = VISIBLE
            mediaPlayerPlayBtn = playOrPauseButtonImageView
            currentArticlePosition = position
            if (app.currentMediaPlayerId != articles[currentArticlePosition]?.audioFileId) {
                if (isMediaPlayerHandlerRunning) activateHandler(false)
                if (mediaPlayerState != MEDIA_PLAYER_NOT_STARTED) {
                    mediaPlayer?.stop()
                    mediaPlayer?.reset()
                    mediaPlayer?.release()
                    mediaPlayer = null
                }
                if (isAudioFocusGained()) startMediaPlayer()
            } else handleMediaButtonActions()
        }
    }
    // -- Method onPlay --

    // -- Method handleMediaButtonActions --
    private fun handleMediaButtonActions() {
        try {
            // NOT_STARTED starts only with focus granted. PLAYING pauses with no focus check, and
            // PAUSED resumes only if focus is granted again.
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                if (isAudioFocusGained()) startMediaPlayer()
            } else if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                pauseMediaPlayer()
            } else if(mediaPlayerState == MEDIA_PLAYER_PAUSED && isAudioFocusGained()) {
                resumeMediaPlayer()
            }
        } catch (e: Exception) {
            // Any exception in these steps, including one from the start, is logged and answered
            // by releasing the current player and starting the current track on a new one.
            log(e.toString())
            // Any failure here falls back to starting the track again, on a new player.
            mediaPlayer?.release()
            startMediaPlayer()
        }
    }
    // -- Method handleMediaButtonActions --

    // -- Method startMediaPlayer --
    private fun startMediaPlayer() {
        requireView().article_home_media_player_title.text = articles[currentArticlePosition]?.title
        requireView().media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The id is recorded in the application before preparation, so onPlay can match the row
        // while buffering is still going on.
        app.currentMediaPlayerId = articles[currentArticlePosition]?.audioFileId!!
        showOrHideBufferingAnimation(true)
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDataSource("https://audio-cdn.example/audio-book/${articles[currentArticlePosition]?.audioURL}")
        // Preparation runs asynchronously, and playback begins only in the prepared listener
        // below.
        mediaPlayer?.prepareAsync()
        mediaPlayer?.setOnPreparedListener {
            // The ticker starts, playback begins at the saved position for this file, and the
            // stored speed is applied. The bar's maximum and the length label come from the
            // prepared player's duration.
            activateHandler(true)
            it.start()
            mediaPlayerState = MEDIA_PLAYER_PLAYING
            it.seekTo(app.getLastPlayedTiming(articles[currentArticlePosition]?.audioFileId!!))
            setPlayBackSpeed()
            requireView()?.also { rootView ->
                rootView.media_player_seek_bar?.max = it.duration
                rootView.article_home_media_player_total_length?.text = milliSecondsToMinutesAndSeconds(it.duration)
                showOrHideBufferingAnimation(false)
                // After the track is prepared, the skip buttons show on older devices and are kept
                // INVISIBLE from M on, which holds their layout space.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    rootView.media_player_icon_play_back_speed.visibility = GONE
                    rootView.media_player_icon_restart.visibility = GONE
                    rootView.media_player_10s_backward.visibility = VISIBLE
                    rootView.media_player_10s_forward.visibility = VISIBLE
                } else {
                    rootView.media_player_10s_backward.visibility = INVISIBLE
                    rootView.media_player_10s_forward.visibility = INVISIBLE
                }
            }
        }
        // An error after preparation rebuilds the player and restarts the same track; an error
        // before it (or in that rebuild) stops the player.
        mediaPlayer!!.setOnErrorListener { _: MediaPlayer?, _: Int, _: Int ->
            mediaPlayer!!.reset()
            // The error listener returns true, so the error counts as handled.
            mediaPlayer!!.release()
            mediaPlayer = null
            // NOT_STARTED here means the error came before the prepared listener ran. Any other
            // state means playback had begun, so the state is reset and the same track starts
            // again.
            if (mediaPlayerState == MEDIA_PLAYER_NOT_STARTED) {
                stopMediaPlayer()
            } else {
                mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
                startMediaPlayer()
            }
            true
        }
        // A finished track frees the player and queues the next audio article.
        mediaPlayer!!.setOnCompletionListener { onMediaCompleted() }
        mediaPlayer!!.setOnInfoListener { _: MediaPlayer?, what: Int, _: Int ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) showOrHideBufferingAnimation(true)
            // Buffering events from the player drive the same animation toggle that
            // startMediaPlayer and the prepared listener use.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) showOrHideBufferingAnimation(false)
            true
        }
        // The buffered mark uses integer division. A duration of 250000 ms at 40 percent gives
        // (250000 / 100) * 40, which is 100000.
        mediaPlayer!!.setOnBufferingUpdateListener { mp: MediaPlayer, percent: Int ->
            requireView().media_player_seek_bar.secondaryProgress = (mp.duration/100) * percent
        }
        // The listener is replaced on each start. The time label follows every progress change,
        // whether from the ticker or from a drag.
        requireView().media_player_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                requireView().article_home_media_player_current_length.text = milliSecondsToMinutesAndSeconds(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // The ticker is stopped while the user drags so that its updates do not pull the
                // thumb back.
                if (isMediaPlayerHandlerRunning) activateHandler(false)
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mediaPlayerState == MEDIA_PLAYER_PLAYING || mediaPlayerState == MEDIA_PLAYER_PAUSED) {
                    // The seek happens only on release and only with a track loaded. The ticker is
                    // then restarted if it was stopped.
                    mediaPlayer!!.seekTo(seekBar!!.progress)
                }
                if (!isMediaPlayerHandlerRunning) activateHandler(true)
            }
        })
    }
    // -- Method startMediaPlayer --

    // -- Method pauseMediaPlayer --
    private fun pauseMediaPlayer() {
        // Pausing also clears the keep-screen-on flag, so the device may sleep while paused.
        isMediaPlayerManuallyPaused = true
        requireView().media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_play)
        mediaPlayer?.pause()
        mediaPlayerState = MEDIA_PLAYER_PAUSED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // -- Method pauseMediaPlayer --

    // -- Method resumeMediaPlayer --
    private fun resumeMediaPlayer() {
        isMediaPlayerManuallyPaused = false
        requireView().media_player_icon_play_pause.setImageResource(R.drawable.ic_media_player_pause)
        mediaPlayer?.start()
        mediaPlayerState = MEDIA_PLAYER_PLAYING
        // Resuming sets keep-screen-on again for as long as playback runs.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // -- Method resumeMediaPlayer --

    // -- Method stopMediaPlayer --
    private fun stopMediaPlayer() {
        // The ticker is stopped only if it is running, because its handler may never have been
        // created.
        if (isMediaPlayerHandlerRunning) {
            mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            isMediaPlayerHandlerRunning = false
        }
        mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_play_red)
        requireView().media_player_layout.visibility = GONE
        // The player is released and cleared here, its audio focus given up, and
        // startMediaPlayer creates a fresh one.
        mediaPlayer?.stop()
        // releaseAudioFocus needs audioManager, which is assigned only by isAudioFocusGained, so a
        // stop needs an earlier focus request.
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        releaseAudioFocus()
        mediaPlayerState = MEDIA_PLAYER_NOT_STARTED
        // Zero matches no row's audio id in onPlay, so the next click on any row starts a new
        // player.
        app.currentMediaPlayerId = 0
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    // -- Method stopMediaPlayer --

    // -- Method refreshMediaPlayerArticles --
    internal fun refreshMediaPlayerArticles() {
        // Each Type15 row is notified as changed so the adapter rebinds it, which updates its play
        // icon.
        articles.forEachIndexed { index, article ->
            if (article?.type == ArticleType.Type15) {
                (requireView().articles_home_list.adapter)?.also {
                    it.notifyItemChanged(index)
                }
                log(index.toString())
            }
        }
    }
    // -- Method refreshMediaPlayerArticles --

    // -- Functions to handle the Focus --
    fun isAudioFocusGained(): Boolean {
        // audioManager is assigned on every call, which also makes it available to
        // releaseAudioFocus later.
        audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // From O on, this uses the request built in onStart, so onStart must have run first.
        val focusRequest = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) else audioManager.requestAudioFocus(audioFocusRequest)
        // Only a granted request counts. A refusal returns false, and the caller then does not
        // start or resume.
        return  focusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
    /**
     * Uses the same call style as the request, so the listener or the request object must be the
     * one that gained focus.
     */
    private fun releaseAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) audioManager.abandonAudioFocus(audioFocusChangeListener) else audioManager.abandonAudioFocusRequest(audioFocusRequest)
    }
    // -- Functions to handle the Focus --

    // -- onDestroy --
    override fun onDestroy() {
        // Teardown runs when the ticker is running or a player still exists, including one that is
        // still preparing.
        super.onDestroy()
        // The player and focus are released while the ticker is running or a player is still
        // loaded, preparing included.
        if (isMediaPlayerHandlerRunning || mediaPlayer != null) {
            if (isMediaPlayerHandlerRunning) mediaPlayerHandler.removeCallbacks(mediaPlayerRunnable)
            // stop is called only while playing. reset and release then run whatever the state is.
            if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
                mediaPlayer?.stop()
            }
            releaseAudioFocus()
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }
    // -- onDestroy --

    // -- onPause --
    override fun onPause() {
        // A playing track is paused whenever the fragment pauses. Because pauseMediaPlayer sets
        // the manual-pause flag, a later focus gain does not resume it.
        super.onPause()
        isPaused = true
        if (mediaPlayerState == MEDIA_PLAYER_PLAYING) {
            pauseMediaPlayer()
        }
    }
    // -- onPause --

    // -- onResume --
    override fun onResume() {
        // Returning clears the flag but does not resume playback, so the user has to press play
        // again.
        super.onResume()
        isPaused = false
    }
    // -- onResume --

}
