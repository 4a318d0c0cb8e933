/*
 * Runs the home screen. It loads the book store catalogue from a saved copy or a bundled asset,
 * builds one tab per category, and then acts on launcher-shortcut or push-notification extras
 * carried by the starting intent. Parsing is posted to the main looper, and updateStore then fills
 * the app-wide store and rebuilds the pager and tabs before any intent extras are acted on. Most
 * screens opened from a notification go through one result launcher, whose callback runs the
 * interstitial pacing and, when isNotification is set, rebuilds the tabs. Ads, the exit dialog and
 * billing are set up only while the shared ReaderApplication reports ads as not removed, and any
 * purchase seen by billing hides every ad surface. Category pages call back in through the
 * refresh, book and promo delegate methods.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.data.CategoryData
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ExitDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.HelpUsDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.RateNowDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.CategoryFragment
import com.sylanix.apps.tamil.kalki.ponniyin.notif.NotificationReceiver
import com.sylanix.apps.tamil.kalki.ponniyin.services.AudioBookMediaPlayerService
import com.sylanix.apps.tamil.kalki.ponniyin.util.HTTPManager

import java.io.FileInputStream
import java.util.Locale

import org.json.JSONObject

class LaunchActivity : AppCompatActivity(), LaunchRefreshDelegate,
    LaunchBookDelegate, LaunchPromoDelegate {

    /**
     * Shared application object, cast in onCreate. It holds the store data, shelf, preference
     * flags and the open counter used for ads, so nothing may touch it before onCreate runs.
     */
    internal lateinit var app: ReaderApplication
    /**
     * Holds the loaded interstitial. It is cleared as soon as the ad is shown, so a shown ad is
     * never reused and null means no ad is ready.
     */
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Created only in prepareNativeAds, which runs only when ads were not removed at startup.
     * While it is null, back press leaves directly.
     */
    private var exitDialog: ExitDialog? = null
    var isPaused = false
    /**
     * Local copy of the open counter. Each change is written back to app.activityOpenCount, which
     * is the value showArticleAd reads.
     */
    private var activityOpenCount = 0
    /**
     * Set when a notification target has been opened. The result callback consumes it to refresh
     * the store once the user comes back.
     */
    var isNotification = false

    /**
     * Initialized only in prepareBilling, so it stays uninitialized when ads were already removed
     * at startup and must not be used on that path.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. Every activity launched through it ends here on return,
     * whatever result it gives.
     */
    private val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Ad pacing runs on every return. The notification case then resets the article-viewed
            // state and rebuilds the tabs starting from the first category.
            this.showArticleAd()
            if (isNotification) {
                isNotification = false
                app.isArticleViewed = false
                refreshStoreList()
            }
        }

    /**
     * Sets up the screen in a fixed order. Store loading starts before the toolbar is configured,
     * ad and billing setup is skipped entirely when ads are removed, and one-time messages are
     * gated by preference keys or application flags.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        this.app = this.application as ReaderApplication
        app.addPackagedBookToShelf()
        // Resets the shared counter to this instance's value of 0. With a fresh activity, the
        // first return checked by showArticleAd therefore sees count 0 and can show an
        // interstitial.
        app.activityOpenCount = this.activityOpenCount

        // Forces the light theme for the whole process, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        MobileAds.initialize(this)

        // Reads the store file now but parses it in a posted message, so the parse and the tab
        // build run after onCreate finishes.
        loadBooks()
        // The remote version check runs alongside the local load. A newer store is downloaded and
        // saved, then the user is asked to confirm, and the store is reloaded and the tabs rebuilt.
        fetchStoreJSON()

        this.findViewById<Toolbar>(R.id.book_launch_toolbar).title = "முகப்பு"
        val menuColor: Int = ContextCompat.getColor(this, R.color.colorAccent)
        this.findViewById<Toolbar>(R.id.book_launch_toolbar).setTitleTextColor(menuColor)
        // BlendModeColorFilter needs API 29 (Q), so older devices get the same SRC_ATOP tint
        // through the PorterDuff overload. When the overflow icon is null, no tint is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.colorFilter =
                BlendModeColorFilter(
                    menuColor,
                    BlendMode.SRC_ATOP
                )
        } else {
            this.findViewById<Toolbar>(R.id.book_launch_toolbar).overflowIcon?.setColorFilter(
                menuColor,
                PorterDuff.Mode.SRC_ATOP
            )
        }

        setSupportActionBar(this.findViewById(R.id.book_launch_toolbar))

        // Checked once at creation. If ads are removed later, removeAdsBanner hides what was
        // already set up.
        if (!this.app.adsRemoved) {
            prepareBilling()
            prepareNativeAds()
            prepareAdMobInterstitial()

            val adBanner = this.findViewById<LinearLayout>(R.id.book_launch_ad_banner)
            showBanner(this, adBanner)
        }

        val mPrefs = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        // The alarm setup runs only while this key is absent from the preference file; the key
        // itself is not written in this method.
        if (!mPrefs.contains("IS_INSTALL_DATE_RECEIVED")) {
            app.setAppOpened()
            startNotificationReceiver()
        }

        // Runs on every launch. The topic subscription inside it happens only while no token is
        // stored.
        receiveDeviceFCMToken()

        // Shown at most once, because the flag is set right after showMessage is called, whatever
        // the user then does with the message.
        if (!this.app.isWhatsNewShown) {
            showMessage(
                "ஆடியோ",
                "இந்தப் புதிய பதிப்பில் இருந்து, நீங்கள் எங்களது அற்புதமான ஆடியோக்களை உள்ளம் மகிழக் கேட்டுத் திளைக்கலாம். இதே போல, எதிர்காலத்திலும் தொடர்ந்து, இன்னும் எங்களது பல செயலிகளில், நீங்கள் உள்ளம் மகிழவும், நெஞ்சம் திளைக்கவும்.. இதேபோல, எங்களது தரமான ஆடியோக்களை கேட்டு மகிழ இருக்கின்றீர்கள்.. என்பதனை அன்புடன் தெரிவித்து நாங்களும் உவகை கொள்கிறோம். நன்றி."
            ) {}
            this.app.setWhatsNewShown()
        }

        // The notice is shown only to users who have bookmarks, but the key is recorded either
        // way. Users without bookmarks therefore never see it later.
        if (!mPrefs.contains("IS_BOOKMARK_RESET_SHOWN")) {
            if (app.readerBookMarks.isNotEmpty()) {
                showMessage(
                    "மன்னிக்கவும்",
                    this.resources.getString(R.string.bookmark_reset_user_text)
                ) {}
            }
            app.setBookmarkResetInformed()
        }

        // Each instance starts with this flag cleared; the result callback clears it again after a
        // notification target returns.
        app.isArticleViewed = false
    }

    /**
     * Schedules the repeating broadcast to NotificationReceiver at most once. FLAG_NO_CREATE
     * returns null when no matching pending broadcast exists, and only then is the receiver
     * enabled and the alarm set.
     */
    private fun startNotificationReceiver() {
        val alarmIntent = Intent(this, NotificationReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE)
        if (pendingIntent == null) {
            val receiver = ComponentName(
                this,
                NotificationReceiver::class.java
            )
            // The receiver component is enabled before scheduling. DONT_KILL_APP keeps the running
            // process alive while the component state changes.
            this.packageManager
                .setComponentEnabledSetting(
                    receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )

            val manager =
                this.getSystemService(ALARM_SERVICE) as AlarmManager
            // Uses the same request code 0 and the same intent as the FLAG_NO_CREATE lookup above,
            // so a later call finds this one and skips scheduling.
            val broadcastIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0)

            // hourly
            manager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR,
                broadcastIntent
            )
        }
    }

    /**
     * Fetches the messaging token asynchronously. On failure it only logs, so nothing is stored
     * and the next launch tries again.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }

            // Get the FCM registration token
            val token: String = task.result

            // Topics are subscribed only while no token has been stored, and storing the token
            // afterwards makes every later launch skip this block. A token that differs from the
            // stored one is not written back.
            if (this.app.fcmDeviceToken.isEmpty()) {
                Firebase.messaging.subscribeToTopic("TamilReaderV1")
                Firebase.messaging.subscribeToTopic("PonniyinSelvanV1")
                Firebase.messaging.subscribeToTopic("TamilArticlesV1")
                Firebase.messaging.subscribeToTopic("TamilAudioV1")
                Firebase.messaging.subscribeToTopic("TamilKalkiV1")

                this.app.fcmDeviceToken = token
            }
        }
    }

    /**
     * Runs on each return to this screen, so ads removed elsewhere are hidden and a book
     * downloaded elsewhere shows up in the tabs.
     */
    override fun onResume() {
        super.onResume()

        if (this.app.adsRemoved) {
            removeAdsBanner()
        }

        // The flag is cleared before refreshing, so each download triggers one rebuild.
        if (this.app.hasBookDownloaded) {
            this.app.hasBookDownloaded = false
            refreshStoreList()
        }
    }

    /**
     * With ads active, the exit dialog intercepts back, and leaving happens only from its confirm
     * callback, which finishes the activity and stops the audio playback service. Without the
     * dialog, back leaves but the service keeps running.
     */
    override fun onBackPressed() {
        if (!this.app.adsRemoved && exitDialog != null) {
            exitDialog?.let { dialog ->
                dialog.show()
                dialog.setDialog {
                    super.onBackPressed()

                    val intent = Intent(this, AudioBookMediaPlayerService::class.java)
                    stopService(intent)
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.action_bar_menus, menu)
        return true
    }

    private fun rateNow() {
        openPlayStore(this.packageName)
    }

    /**
     * Opens a mail composer through a mailto SENDTO intent, so only mail apps are offered. The
     * subject carries the app name from resources.
     */
    private fun mailNow() {
        val emailIntent = Intent(
            Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "arun.dev@mail.example", null
            )
        )
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Reg: ${this.resources.getString(R.string.app_name)} - Suggestions"
        )
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Hi Arun, \n"
        )
        startActivity(emailIntent)
    }

    private fun moreApps() {
        this.openPlayStoreChannel()
    }

    /**
     * Dispatches toolbar items to their actions. Unmatched ids fall through, and the method
     * returns the superclass result in every case rather than true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_bookmark -> {
                val intent = Intent(this, BookmarkActivity::class.java)
                startActivity(intent)
            }
            R.id.action_mail -> {
                this.mailNow()
            }
            R.id.action_rate_app -> {
                this.rateNow()
            }
            R.id.action_more_apps -> {
                this.moreApps()
            }
            R.id.action_facebook -> {
                this.openFaceBook()
            }
            R.id.action_help -> {
                val dialog = HelpUsDialog(this)
                dialog.show()
                // The help dialog gets the same rate, mail and more-apps handlers that the menu
                // uses.
                dialog.setDialog(::rateNow, ::mailNow, ::moreApps)
            }
            R.id.action_search -> {
                val dialog = SearchDialog(this)
                dialog.show()
                // The keyword entered in the dialog is passed as the KEYWORD extra to the search
                // screen.
                dialog.setDialog { keyword ->
                    val intent = Intent(this, StoreSearchActivity::class.java)
                    intent.putExtra("KEYWORD", keyword)
                    startActivity(intent)
                }
            }
            R.id.action_last_heard -> {
                openLastHeardBook()
            }
            R.id.action_last_read -> {
                openLastReadBook()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts the version check to the UI thread and sends it only when the device is online, so
     * offline launches keep the locally loaded store. The reply is processed by
     * StoreVersionResponseHandler, which is handed this activity.
     */
    private fun fetchStoreJSON() {
        this.runOnUiThread {
            if (this.app.isDeviceOnline()) {
                HTTPManager.getText(
                    this,
                    "https://files.example/books/store/tamil/book_store_version_tam.txt",
                    StoreVersionResponseHandler(this)
                )
            }
        }
    }

    /**
     * Called with an already parsed store. The data is loaded into the application and the tabs
     * rebuilt only when the user presses OK, so until then the old store stays on screen.
     */
    internal fun newStoreFileFound(data: JSONObject) {
        this.runOnUiThread {
            this.informUser(
                "New books!..",
                "We have found new books in the store, refreshing the store",
                Pair("OK", { this.app.loadStoreJSON(data); refreshStoreList() }),
            )
        }
    }

    /**
     * Runs on the main thread from the message loadBooks posts. loadStoreJSON replaces the
     * app-wide store before refreshStoreList reads it, so these two calls must stay in this order.
     */
    internal fun updateStore(data: JSONObject) {
        this.app.loadStoreJSON(data)
        refreshStoreList()

        // Shortcut extras and notification extras are handled after the store is built.
        openShortcuts()

        // Extras whose ids are not plain integers open nothing.
        if (app.isDeviceOnline()) {
            try { receiveNotification() } catch (e: NumberFormatException) { }
        }
    }

    /**
     * Only the presence of each string extra matters, not its value. The checks are exclusive and
     * tried in the order last read, last heard, bookmarks.
     */
    private fun openShortcuts() {
        if (intent.getStringExtra("last_read") != null) {
            this.openLastReadBook()
        } else if (intent.getStringExtra("last_heard") != null) {
            this.openLastHeardBook()
        } else if (intent.getStringExtra("book_marks") != null) {
            val intent = Intent(this, BookmarkActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reads notification extras in two passes. In the first, the bundle keys are tried in a fixed
     * order (app_id, is_youtube, html_link, book_promo_id, audio_book, tamil_articles), and only
     * the first key present is handled. When none of them is present, the rating prompt may show
     * instead.
     */
    private fun receiveNotification() {
        val bundle = this.intent.extras
        if (bundle != null && bundle.containsKey("app_id")) {
            bundle.getString("app_id")?.let { appId ->
                val appTitle = bundle.getString("app_title") ?: ""
                val appDescription = bundle.getString("app_description") ?: ""
                val appImageUrl = bundle.getString("app_image_url") ?: ""

                // The inline promo dialog needs every field to be non-empty and a live connection.
                // Otherwise the promotional screen is opened through the result launcher, so its
                // return triggers the refresh.
                if (appId.isNotEmpty() && this.app.isDeviceOnline() && appTitle.isNotEmpty() && appDescription.isNotEmpty() && appImageUrl.isNotEmpty()) {
                    showPromoDialog(
                        appTitle,
                        appDescription,
                        appImageUrl
                    ) {
                        openPlayStore(appId.trim())
                    }
                } else {
                    this.startActivityForResult.launch(
                        Intent(
                            this,
                            PromotionalActivity::class.java
                        )
                    )
                }
            }

            // Set even when only the inline dialog was shown; in that case the flag waits for the
            // next activity result.
            isNotification = true
        } else if (bundle != null && bundle.containsKey("is_youtube")) {
            // The video id comes from the separate id extra, and nothing happens when that extra
            // is absent. This branch does not set isNotification.
            bundle.getString("id")?.let { id ->
                showYoutube(id)
            }
        } else if (bundle != null && bundle.containsKey("html_link")) {
            bundle.getString("html_link")?.let { htmlLink ->
                if (htmlLink.isNotEmpty()) {
                    val intent = Intent(this, HTMLActivity::class.java)
                    intent.putExtra("notif_url", htmlLink)
                    this.startActivityForResult.launch(intent)
                }
            }

            // Set even when the link is empty and nothing was launched.
            isNotification = true
        } else if (bundle != null && bundle.containsKey("book_promo_id")) {
            bundle.getString("book_promo_id")?.let { bookId ->
                val chapterId = bundle.getString("book_promo_chapter_id") ?: "1"
                val sectionId = bundle.getString("book_promo_section_id") ?: "1"

                showBookPromo(bookId.toInt(), chapterId.toInt(), sectionId.toInt())
            }

            isNotification = true
        } else if (bundle != null && bundle.containsKey("audio_book")) {
            bundle.getString("audio_book")?.let { isAudioBook ->
                if (isAudioBook.lowercase(Locale.getDefault()) == "true") {
                    val id = bundle.getString("book_id") ?: ""
                    showAudioPromo(id.toInt())
                }
            }

            isNotification = true
        } else if (bundle != null && bundle.containsKey("tamil_articles")) {
            bundle.getString("tamil_articles")?.let { articleType ->
                if (articleType.lowercase(Locale.getDefault()) == "true") {
                    val tagId = bundle.getString("tag_id") ?: ""
                    val categoryId = bundle.getString("category_id") ?: ""
                    val articleId = bundle.getString("article_id") ?: ""
                    val keyword = bundle.getString("keyword") ?: ""
                    // Only one target opens, chosen in the order tag, category, keyword, article.
                    // Tag and category both open the list screen but with different type values,
                    // and every intent here is marked IS_NOTIFICATION.
                    if (tagId.isNotEmpty()) {
                        val intent = Intent(this, ArticlesListActivity::class.java)
                        intent.putExtra("CATEGORY_ID", tagId.toInt())
                        intent.putExtra("TYPE", ArticleType.Type6.value)
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    } else if (categoryId.isNotEmpty()) {
                        val intent = Intent(this, ArticlesListActivity::class.java)
                        intent.putExtra("CATEGORY_ID", categoryId.toInt())
                        intent.putExtra("TYPE", ArticleType.Type7.value)
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    } else if (keyword.isNotEmpty()) {
                        val intent = Intent(this, ArticlesListActivity::class.java)
                        intent.putExtra("KEYWORD", keyword)
                        intent.putExtra("TYPE", ArticleType.Type8.value)
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    } else if (articleId.isNotEmpty()) {
                        val intent = Intent(this, ArticleViewActivity::class.java)
                        intent.putExtra("ARTICLE_ID", articleId.toInt())
                        intent.putExtra("IS_NOTIFICATION", true)
                        startActivityForResult.launch(intent)
                    }
                }

                // Set only when tamil_articles holds a non-null string, even if it is not true and
                // nothing opened.
                isNotification = true
            }
        } else if (this.app.canRatingNowShown()) {
            val dialog = RateNowDialog(this)
            dialog.show()
            // The three callbacks, in order, open the store page and record a rating, reset the
            // play counter, and record a refusal.
            dialog.setDialog({
                openPlayStore(this.packageName)
                this.app.setUserRated()
            }, {
                this.app.resetTotalTimesPlayed()
            }, {
                this.app.setUserDenied()
            })
        }

        // These boolean-flagged extras are checked independently of the bundle branches above, so
        // one launch can trigger more than one of them. A missing extra reads as empty and fails
        // the check.
        if (this.intent.getBooleanExtra("is_notif_promo", false)) {
            // This pass reads the same promo keys directly from the intent but opens the
            // promotional screen with plain startActivity, so its return does not run the result
            // callback.
            val appName = this.intent.getStringExtra("app_title") ?: ""
            val desc = this.intent.getStringExtra("app_description") ?: ""
            val imgUrl = this.intent.getStringExtra("app_image_url") ?: ""
            val appId = this.intent.getStringExtra("app_id") ?: ""

            if (appId.isNotEmpty() && this.app.isDeviceOnline() && appName.isNotEmpty() && desc.isNotEmpty() && imgUrl.isNotEmpty()) {
                showPromoDialog(
                    appName,
                    desc,
                    imgUrl
                ) {
                    openPlayStore(appId)
                }
            } else {
                this.startActivity(Intent(this, PromotionalActivity::class.java))
            }
        }
        if (this.intent.getBooleanExtra("is_notif_youtube_promo", false)) {
            this.intent.getStringExtra("id")?.let {
                showYoutube(it)
            }
        }
        if (this.intent.getBooleanExtra("is_book_promo", false)) {
            // Missing int extras fall back to book 1001, chapter 1 and section 1.
            showBookPromo(
                this.intent.getIntExtra("book_id", 1001),
                this.intent.getIntExtra("chapter_id", 1),
                this.intent.getIntExtra("section_id", 1)
            )
        }
        if (this.intent.getBooleanExtra("is_audio_promo", false)) {
            showAudioPromo(this.intent.getIntExtra("book_id", 1001))
        }
    }

    /**
     * Loads the audio book into the application and opens the player, but only when online.
     * isNotification is set even offline, when nothing opens.
     */
    private fun showAudioPromo(bookId: Int) {
        if (this.app.isDeviceOnline()) {
            app.setAudioBookData(bookId)

            val intent = Intent(this, AudioBookMediaPlayerActivity::class.java)
            intent.putExtra("BookId", bookId)
            intent.putExtra("MediaPlayerIntentFrom", this.app.getAudioBookIntentFromLaunch())
            startActivityForResult.launch(intent)
        }

        isNotification = true
    }

    /**
     * Opens a promoted book at a given chapter and section. Shelf books go straight to the reader;
     * others are looked up in the store JSON and shown in the preview screen.
     */
    private fun showBookPromo(bookId: Int, chapterId: Int, sectionId: Int) {
        if (this.app.getShelfBookIds().contains(bookId)) {
            val intent = Intent(this, BookReaderActivity::class.java)
            var bookmark = this.app.getShelfBooks().find { it.bookId == bookId }
            // The bookmark's values are added first and the promo's chapter and section
            // afterwards, so for any shared key the promo values win.
            bookmark?.setValuesToIntent(intent)

            intent.putExtra("ChapterId", chapterId)
            intent.putExtra("SectionId", sectionId)

            this.startActivityForResult.launch(intent)
        } else {
            val packagePath = this.getFilesDir().absolutePath

            // A store file saved in internal storage takes precedence over the bundled asset, the
            // same choice loadBooks makes. The file is read and parsed again here rather than
            // taken from app.storeData.
            val inputStream =
                if (this.app.hasLocalAssetFile(packagePath, "store_tamil.json")) {
                    FileInputStream(this.getFilesDir().absolutePath + "/store_tamil.json")
                } else {
                    assets.open("store_tamil.json")
                }

            val storeContent = inputStream.bufferedReader().use { it.readText() }
            // getBookData picks the entry for bookId out of the freshly parsed store, and the
            // result is set as app.bookData before the preview opens.
            val bookData = this.app.getBookData(JSONObject(storeContent), bookId)
            this.app.bookData = bookData

            val intent = Intent(this, BookPreviewActivity::class.java)
            intent.putExtra("ChapterId", chapterId)
            intent.putExtra("SectionId", sectionId)
            intent.putExtra("IS_BOOK_PROMO", true)
            this.startActivityForResult.launch(intent)
        }

        isNotification = true
    }

    /**
     * Picks the saved store file when present, otherwise the bundled asset, and reads it fully on
     * the calling thread. use closes the reader and the underlying stream.
     */
    private fun loadBooks() {
        val packagePath = this.getFilesDir().absolutePath

        val inputStream =
            if (this.app.hasLocalAssetFile(packagePath, "store_tamil.json")) {
                FileInputStream(this.getFilesDir().absolutePath + "/store_tamil.json")
            } else {
                assets.open("store_tamil.json")
            }

        val inputText = inputStream.bufferedReader().use { it.readText() }
        // Parsing and updateStore are posted to the main looper, so they run after onCreate
        // returns. A malformed file throws JSONException at that point.
        Handler(Looper.getMainLooper()).post {
            updateStore(JSONObject(inputText))
        }
    }

    /**
     * Rebuilds the pager and tabs from scratch and selects currentItem, which defaults to the
     * first tab. storeData is captured only for its category count.
     */
    private fun refreshStoreList(currentItem: Int = 0) {
        val storeData = app.storeData

        // StoreCategoryPagerAdapter makes a new page for each request, since the pager asks again
        // for a page it has dropped, so only the category count is handed on.
        this.runOnUiThread {
            val viewPager2View = this.findViewById<ViewPager2>(R.id.book_launch_viewpager)
            // A new adapter replaces the old one on each call, discarding any pages the previous
            // adapter held.
            viewPager2View.adapter = StoreCategoryPagerAdapter(this, storeData.categories.size)

            // autoRefresh true relabels the tabs when the adapter changes, and smoothScroll false
            // jumps straight between pages. Each label reads app.storeData at bind time, so it
            // uses the current store rather than the captured one.
            val tabLayoutMediator = TabLayoutMediator(
                findViewById<TabLayout>(R.id.tabLayout),
                viewPager2View,
                true, false
            ) { tab, position ->
                tab.text = this.app.storeData.categories.get(position).title
            }
            tabLayoutMediator.attach()

            // Called after attach, so the tabs already exist. An index past the last category is
            // clamped by ViewPager2 to the last page.
            viewPager2View.setCurrentItem(currentItem)
        }
    }

    /**
     * An id of 0 means no audio book has been played, and that case shows an info message. A known
     * id opens the player only when online. Any exception is swallowed, so a failure leaves the
     * screen unchanged.
     */
    private fun openLastHeardBook() {
        try {
            val bookId = this.app.lastPlayedAudioBookId
            if (bookId == 0) {
                this.runOnUiThread {
                    val message =
                        "இந்தப் புதிய பதிப்பில் இருந்து, நீங்கள் எங்களது அற்புதமான ஆடியோக்களை உள்ளம் மகிழக் கேட்டுத் திளைக்கலாம். இதே போல, எதிர்காலத்திலும் தொடர்ந்து, இன்னும் எங்களது பல செயலிகளில், நீங்கள் உள்ளம் மகிழவும், நெஞ்சம் திளைக்கவும்.. இதேபோல, எங்களது தரமான ஆடியோக்களை கேட்டு மகிழ இருக்கின்றீர்கள்.. என்பதனை அன்புடன் தெரிவித்து நாங்களும் உவகை கொள்கிறோம். பிரபலமானவை பகுதியில் உள்ள 1001 இரவுகள் புத்தகத்தை கேட்டு மகிழலாம். நன்றி."

                    showMessage(
                        "ஆடியோ",
                        message
                    ) {}
                }
            } else {
                if (this.app.isDeviceOnline()) {
                    app.setAudioBookData(bookId)

                    val mediaIntent = Intent(this, AudioBookMediaPlayerActivity::class.java)
                    mediaIntent.putExtra("BookId", bookId)
                    mediaIntent.putExtra("MediaPlayerIntentFrom", this.app.getAudioBookIntentFromLaunch())
                    startActivity(mediaIntent)
                } else {
                    this.runOnUiThread {
                        showMessage(
                            "Sorry!",
                            "Please check your internet connection!"
                        ) {}
                    }
                }
            }
        } catch (e: Exception) {
            // Do nothing
        }
    }

    /**
     * Restores the last reading position from preferences. A LastReadBookId of -1 means nothing
     * has been read yet.
     */
    private fun openLastReadBook() {
        val mPrefs = this.getSharedPreferences("sylanix.reader.pref", MODE_PRIVATE)
        val bookId = mPrefs.getInt("LastReadBookId", -1)
        if (bookId == -1) {
            showMessage(
                "No last read page",
                "தங்கள் கடைசியாக எந்த புத்தகமும் இந்த செயலியில் படிக்கவில்லை."
            ) {}
        } else {
            // Loads the book into the application before the reader starts.
            this.app.setBookData(bookId)
            val intent = Intent(this, BookReaderActivity::class.java)
            intent.putExtra("BookId", bookId)
            // Missing keys fall back to section 1, chapter 1, page 0, background 0, and the app's
            // default font and orientation constants.
            intent.putExtra("SectionId", mPrefs.getInt("LastReadSectionId", 1))
            intent.putExtra("ChapterId", mPrefs.getInt("LastReadChapterId", 1))
            intent.putExtra("PageId", mPrefs.getInt("LastReadPageId", 0))
            intent.putExtra("FontSize", mPrefs.getInt("LastReadFontSize", DefaultFontSizeIndex))
            intent.putExtra("FontFace", mPrefs.getInt("LastReadFontFace", DefaultFontFaceIndex))
            intent.putExtra("BackgroundId", mPrefs.getInt("LastReadBackground", 0))
            intent.putExtra("ScreenOrientation", mPrefs.getBoolean("LastReadOrientation", DefaultScreenOrientation))
            startActivity(intent)
        }
    }

    /**
     * Creates the client with a purchase-update listener, then connects. Once setup succeeds, it
     * checks both owned purchases and purchase history, and a match on the product id from
     * R.string.iapp_id removes ads.
     */
    private fun prepareBilling() {
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // In the update listener, any item in the PURCHASED state removes ads without
                    // its product id being compared. Pending purchases are skipped.
                    for (purchase in purchases) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            this.app.setAdsRemoved()
                            removeAdsBanner()

                            // Play Billing refunds purchases that stay unacknowledged, so each
                            // newly purchased item is acknowledged once. The result of the
                            // acknowledgement is only logged.
                            if (!purchase.isAcknowledged()) {
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                    Log.d(
                                        "WHILOGS",
                                        "billingResult: " + billingResult.responseCode + ", " + billingResult.debugMessage
                                    )
                                }
                            }
                        }
                    }
                }
            }
            .enablePendingPurchases()
            .build();

        billingClient.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The response code of this query is not checked; an empty list simply matches
                    // nothing.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purs ->
                        for (pur in purs) {
                            // The range 0..size - 1 is empty when a purchase lists no product ids.
                            for (i in 0..pur.skus.size - 1) {
                                if (pur.skus[i] == resources.getString(R.string.iapp_id)) {
                                    this@LaunchActivity.app.setAdsRemoved()
                                    this@LaunchActivity.removeAdsBanner()
                                }
                            }
                        }
                    }

                    // The history also covers purchases the device no longer holds. It is used
                    // only when the call succeeds and returns a list.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP) { premiumresult, purchases ->
                        if (premiumresult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (pur in purchases) {
                                for (i in 0..pur.skus.size - 1) {
                                    if (pur.skus[i] == resources.getString(R.string.iapp_id)) {
                                        this@LaunchActivity.app.setAdsRemoved()
                                        this@LaunchActivity.removeAdsBanner()
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                //No need to add any methods in here
            }
        });
    }

    /**
     * Hides every ad surface: the launch banner, the exit dialog's native ad, and the remove-ads
     * banner in open category pages. Each step only hides, so repeated calls from onResume and
     * billing leave the same result.
     */
    private fun removeAdsBanner() {
        this.findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.GONE
        exitDialog?.removeNativeAd()
        hideRemoveAdsBanner()
    }

    /**
     * Only CategoryFragment instances currently held by the activity's fragment manager are
     * reached; pages created later are not touched here.
     */
    private fun hideRemoveAdsBanner() {
        this.runOnUiThread {
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is CategoryFragment) {
                    fragment.hideRemoveAdBanner()
                }
            }
        }
    }

    /**
     * The exit dialog starts loading its native ad as soon as it is created here, well before back
     * is pressed.
     */
    private fun prepareNativeAds() {
        this.exitDialog = ExitDialog(this)
        this.exitDialog?.refreshNativeAd()
    }

    /**
     * Called on each return through the result launcher. It covers the screen with the loading
     * view and then decides whether to show an interstitial.
     */
    fun showArticleAd() {
        showLoadingView()

        val count: Int = this.app.activityOpenCount
        if (this.app.adsRemoved) {
            hideLoadingView()
        } else if (count % 4 == 0) {
            if (interstitialAdMob != null) {
                setCallBack()
                interstitialAdMob?.show(this)
                // Advanced only after show is requested. The loading view stays up until the ad
                // callback hides it.
                activityOpenCount += 1
                app.activityOpenCount = activityOpenCount
            } else {
                hideLoadingView()
            }
        } else {
            hideLoadingView()
            activityOpenCount += 1
            app.activityOpenCount = activityOpenCount
        }
    }

    /**
     * Attaches the full-screen callback before show, so the loading view is lifted both when the
     * ad closes and when it fails to show.
     */
    private fun setCallBack() {
        if (interstitialAdMob != null) {
            interstitialAdMob?.fullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        hideLoadingView()

                        // A shown interstitial cannot be shown again, so dismissal starts loading
                        // the next one.
                        prepareAdMobInterstitial()

                        hideLoadingView()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        hideLoadingView()
                    }

                    // The reference is dropped as soon as the ad appears. Until the new load
                    // completes, interstitialAdMob is null and showArticleAd skips the ad.
                    override fun onAdShowedFullScreenContent() {
                        interstitialAdMob = null
                    }
                }
        }
    }

    /**
     * Restores the toolbar, ad banner, tabs and pager and hides the loading overlay;
     * showLoadingView does the reverse.
     */
    private fun hideLoadingView() {
        this.findViewById<RelativeLayout>(R.id.launch_loading_layout).visibility = View.GONE
        this.findViewById<Toolbar>(R.id.book_launch_toolbar).visibility = View.VISIBLE
        this.findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.VISIBLE
        this.findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        this.findViewById<ViewPager2>(R.id.book_launch_viewpager).visibility = View.VISIBLE
    }

    private fun showLoadingView() {
        this.findViewById<RelativeLayout>(R.id.launch_loading_layout).visibility = View.VISIBLE
        this.findViewById<Toolbar>(R.id.book_launch_toolbar).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.book_launch_ad_banner).visibility = View.GONE
        this.findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE
        this.findViewById<ViewPager2>(R.id.book_launch_viewpager).visibility = View.GONE
    }

    /**
     * Loads one interstitial asynchronously with the adIdInterstitial unit. A failed load clears
     * the reference and lifts any loading view.
     */
    fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adIdInterstitial,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    log(adError.message)
                    interstitialAdMob = null

                    hideLoadingView()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    log("Ad was loaded.")
                    interstitialAdMob = interstitialAd
                }
            }
        )
    }

    /**
     * Delegate hook for category pages; it rebuilds the tabs and reselects tabIndex.
     */
    override fun refreshLaunch(tabIndex: Int) {
        refreshStoreList(tabIndex)
    }

    /**
     * Entries that are not BookData are ignored. A book with audio gets a two-choice prompt to
     * read or listen; any other book opens for reading directly.
     */
    override fun bookClicked(category: CategoryData, position: Int) {
        val book = category.pageData[position]
        if (book is BookData) {
            val menus: MutableList<Pair<String, () -> Unit>> = mutableListOf()
            menus.add(Pair("படிக்க", { readBookClicked(category, position) }))
            if (book.isAudioBook) {
                menus.add(Pair("கேட்க", { this.listenBookClicked(category, position) }))
            }

            // menus has two entries only for audio books, so menus[1] is read only in that case.
            if (menus.size > 1) {
                askUser(
                    "தேர்வு செய்யவும்",
                    "இந்த புத்தகம் ஆடியோ மற்றும் வாசிப்பு பகுதிகளை கொண்டுள்ளது, அவற்றில் ஏதேனும் ஒன்றைத் தேர்ந்தெடுங்கள்",
                    menus[0],
                    menus[1]
                )
            } else {
                this.readBookClicked(category, position)
            }
        }
    }

    /**
     * Stores the book on the application, then opens the reader for shelf books and the preview
     * for all others. Saved bookmark values are added when the book has a bookmark.
     */
    override fun readBookClicked(category: CategoryData, position: Int) {
        val book = category.pageData[position]
        if (book is BookData) {
            this.app.bookData = book
            val intent = Intent(
                this,
                if (this.app.getShelfBookIds().contains(book.id)) {
                    BookReaderActivity::class.java
                } else {
                    BookPreviewActivity::class.java
                }
            )
            var bookmark = this.app.getShelfBooks().find { it.bookId == book.id }
            bookmark?.setValuesToIntent(intent)
            startActivity(intent)
        }
    }

    /**
     * Audio needs a connection; offline, a message is shown and nothing opens. The book is stored
     * as app.audioBookData before the player starts.
     */
    override fun listenBookClicked(category: CategoryData, position: Int) {
        if (this.app.isDeviceOnline()) {
            val book = category.pageData[position]
            if (book is BookData) {
                val intent = Intent(this, AudioBookMediaPlayerActivity::class.java)
                app.audioBookData = book
                intent.putExtra("BookId", book.id)
                intent.putExtra("MediaPlayerIntentFrom", this.app.getAudioBookIntentFromLaunch())
                startActivity(intent)
            }
        } else {
            this.runOnUiThread {
                showMessage(
                    "Sorry!",
                    "Please check your internet connection!"
                ) {}
            }
        }
    }

    /**
     * Passes the tapped appId straight to openPlayStore.
     */
    override fun promoClicked(appId: String) {
        openPlayStore(appId)
    }
}
