/*
 * Runs the book reading screen. It parses one chapter at a time with BookParser into pages sized
 * to the screen, then draws them through a shared RenderingEngine into two PaperView children of a
 * ViewAnimator that take turns being shown. The reading position is held in sectionId, chapterId
 * and pageId: the first two count from 1 and the page counts from 0. Together with the font,
 * background and orientation choices, this position is saved to shared preferences. When ads are
 * enabled, the flags pageLoaded, adLoadingInProgress, firstPageLoaded and adTimerOver decide
 * whether a freshly parsed chapter is shown at once or after an interstitial ad. Order matters:
 * display metrics, then font metrics, then the engine, then the layout, then the chapter.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewAnimator
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookMeta
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.HelpUsDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ProgressBarDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ReadSettingsDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.TourDialog
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.ChapterVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.utils.BookParser
import com.sylanix.apps.tamil.kalki.ponniyin.reader.utils.RenderingEngine
import com.sylanix.apps.tamil.kalki.ponniyin.util.ZipFileDownloader
import com.sylanix.apps.tamil.kalki.ponniyin.view.NavMenuAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.view.PaperView
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

/**
 * BookReaderActivity - This activity is used to read the book with pages, menu bar etc
 */
class BookReaderActivity : AppCompatActivity() {

    //Activity specific variables
    private var currentBackground = 0
    /**
     * Index into the five font size strings that setFontMetrics reads (0 to 4); any other value
     * falls back to the medium size.
     */
    private var currentFontSize = 0
    /**
     * Zero selects the default typeface; a value n above zero selects entry n-1 of the font_names
     * array, so the array index is offset by one.
     */
    private var currentFontFace = 0
    /**
     * True means landscape: setDisplayMetrics swaps the width and height and requests landscape
     * orientation.
     */
    private var currentOrientation = false
    private lateinit var app: ReaderApplication

    //Setting variables
    private var screenWidth = 0f
    /**
     * The layout height and width as floats, already swapped for landscape; the engine, the parser
     * and the swipe thresholds all measure against these rather than the raw values.
     */
    private var screenHeight = 0f
    /**
     * Raw window size in pixels, captured once in onCreate with the status bar height removed when
     * it counts as a notch; it is never swapped.
     */
    private var actualScreenWidth = 0
    private var actualScreenHeight = 0
    /**
     * A single engine is created per layout pass and handed to both PaperViews, so recreating it
     * (on rotation or font change) must be followed by setting it on both pages again.
     */
    private lateinit var engine: RenderingEngine
    private lateinit var paint: Paint
    /**
     * Stays null until the first parse succeeds; most page methods wrap their work in
     * chapter?.apply and silently do nothing before then.
     */
    private var chapter: ChapterVO? = null
    private var bookMeta: BookMeta? = null
    private var settingDialog: ReadSettingsDialog? = null
    /**
     * Zero means the system brightness has not been read yet; displayReadingToolsUI fills it once
     * and the dialog updates it afterwards.
     */
    private var brightnessProgress = 0

    //Page state variables
    private var isMenuShown = false
    /**
     * True while the loading layout is visible, meaning a chapter parse or an ad is still pending.
     */
    private var isLoadingLayout = false
    /**
     * While true, displayPageContent keeps the pageId that came from the intent or preferences
     * instead of resetting it; it is cleared after the first display, so later chapter loads start
     * at page 0.
     */
    private var isPageInitiatedFromIntent = false
    /**
     * Set when paging backwards into the previous chapter, so that displayPageContent opens that
     * chapter on its last page instead of its first.
     */
    private var isSetCurrentPageToLastPage = false

    //Font related variables
    private var physicalFontSize = 0f
    private var lineSpacing = 0f
    private var titleFontSize = 0f
    private var headerFontSize = 0f
    private var pageHeadingFontSize = 0f

    /**
     * X position of the last ACTION_DOWN. Used both for the swipe distance and for deciding which
     * half of the screen a short touch fell in.
     */
    private var mDownX = 1f
    /**
     * Set in setDisplayMetrics as fractions of screenWidth: a move longer than scrollThreshold is
     * a swipe, and one shorter than touchThreshold is a tap.
     */
    private var scrollThreshold = 0f
    private var touchThreshold = 0f

    //Book related variables
    internal var bookId = 0
    /**
     * Section and chapter numbers start at 1 and are turned into 0-based list indices by
     * subtracting one; pageId is already a 0-based index into chapter.pages.
     */
    private var sectionId = 1
    private var chapterId = 1
    private var pageId = 0
    /**
     * Group index of the last expanded section in the drawer list, or -1 before any group has been
     * expanded.
     */
    private var lastExpandedPosition = -1
    /**
     * Becomes true after the first displayPageContent. Before that, chapter loads wait in
     * handleFirstTimeLoading for the ad load to finish instead of checking adTimerOver.
     */
    private var firstPageLoaded = false

    //MobileAds related variables
    private var interstitialAdMob: InterstitialAd? = null
    /**
     * Handler and runnable for the ad refresh timer. Both stay null when ads were already removed
     * at creation, and showAd is not reached in that case.
     */
    private var adTimerHandler: Handler? = null
    private var adTimerRunnable: Runnable? = null
    /**
     * True means the next chapter load may show an ad. prepareAds sets it and showAd clears it, so
     * an ad can appear at most once per timer cycle.
     */
    private var adTimerOver = true
    /**
     * True once the current chapter has been parsed; handleFirstTimeLoading needs both this and a
     * finished ad load before it shows anything.
     */
    private var pageLoaded = false
    /**
     * True from the start of an interstitial load until its load callback fires.
     */
    private var adLoadingInProgress = false

    private var navMenuAdapter: NavMenuAdapter? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    ///////////////////////////////////////////////////////////////////////::::
    /// These are the methods that are used to load and save the book's page
    ///////////////////////////////////////////////////////////////////////::::

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Opening sequence: read the raw screen size, resolve the reading position and settings
        // (intent first, then preferences), set the display metrics, wire the touch handling and
        // ads, and only then build the page, either directly or after the tour dialog closes.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_reader)

        app = (application as ReaderApplication)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Night mode is forced off, so the reader's own background choice is the only source of
        // dark or light colours.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        paint = Paint().also {
            it.isAntiAlias = true
        }

        val preferences = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)

        hideSystemNavigationBar()

        // For example, a 2400-pixel-tall window with a 90-pixel status bar treated as a notch
        // leaves 2310 pixels for layout; a status bar not treated as a notch leaves the full 2400.
        actualScreenHeight = getWidthHeight().second - getNotchDisplayHeight()
        actualScreenWidth = getWidthHeight().first

        // Each intent extra wins over the stored value, and the stored value wins over the
        // built-in default. So a launch with only BookId set still resumes the section, chapter
        // and page last saved, even if those belonged to another book.
        bookId = intent.getIntExtra("BookId", preferences.getInt("LastReadBookId", PackagedBookId))
        sectionId = intent.getIntExtra("SectionId", preferences.getInt("LastReadSectionId", 1))
        chapterId = intent.getIntExtra("ChapterId", preferences.getInt("LastReadChapterId", 1))
        pageId = intent.getIntExtra("PageId", preferences.getInt("LastReadPageId", 0))
        findViewById<ImageView>(R.id.book_reader_menu_audio).visibility =
            if (app.bookData?.isAudioBook == true) View.VISIBLE else View.GONE

        currentBackground = intent.getIntExtra("BackgroundId", preferences.getInt("LastReadBackground", DefaultReadModeIndex))
        currentFontSize = intent.getIntExtra("FontSize", preferences.getInt("LastReadFontSize", DefaultFontSizeIndex))
        currentFontFace = intent.getIntExtra("FontFace", preferences.getInt("LastReadFontFace", DefaultFontFaceIndex))
        currentOrientation = intent.getBooleanExtra("ScreenOrientation",
                preferences.getBoolean("LastReadOrientation", DefaultScreenOrientation))
        // Saving straight away records this book in the StoreShelfBooks list and makes the
        // resolved settings the new last-read values before any page is shown.
        savePagePreferences()

        currentOrientation = intent.getBooleanExtra("ScreenOrientation", currentOrientation)
        // Must run before initPage, because the engine, the parser and the swipe thresholds all
        // read screenWidth and screenHeight.
        setDisplayMetrics()
        isMenuShown = false
        isSetCurrentPageToLastPage = false
        isPageInitiatedFromIntent = true

        val drawerToggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout),
                R.string.app_name, R.string.app_name)

        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle)
        // Returning true consumes the whole gesture, so the UP or CANCEL event reaches this
        // listener. For example, a finger going down at x=900 and up at x=300 gives 600, which
        // handleTouchEvent compares with its thresholds.
        findViewById<ViewAnimator>(R.id.book_reader_page_animator).setOnTouchListener { _, event ->
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    mDownX = event.x
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    handleTouchEvent(mDownX - event.x)
                }
            }
            true
        }

        // With ads enabled, an interstitial starts loading at once. The runnable, scheduled by
        // showAd, either stops the timer if ads have since been removed or loads the next ad.
        if (!app.adsRemoved) {
            prepareAds()

            this.adTimerHandler = Handler(Looper.getMainLooper())
            this.adTimerRunnable = Runnable {
                if (this.app.adsRemoved) {
                    this.adTimerOver = false
                    this.adTimerHandler?.removeCallbacks(this.adTimerRunnable!!)
                } else {
                    prepareAds()
                }
            }
        }

        // On the first ever launch the menu stays up without auto-hide and the tour is shown;
        // initPage is then deferred until the tour's callback runs, so no chapter is parsed while
        // the tour is on screen.
        if (this.app.hasUserShownGestureHelp()) {
            showMenu(0, true)
            initPage()
        } else {
            this.app.userHasShownGestureHelp()
            showMenu(0, false)

            val tourDialog = TourDialog(this@BookReaderActivity)
            tourDialog.show()
            tourDialog.setDialog {
                hideMenu(1)
                initPage()
            }
        }
    }

    /**
     * Handles the back button action
     *
     **/
    override fun onBackPressed() {
        // Leaving while the loading screen is up drops the loaded ad reference, so a later showAd
        // finds no ad and goes straight to displayPageContent.
        if (isLoadingLayout && interstitialAdMob != null) {
            interstitialAdMob = null
        }

        // The position is saved before the activity finishes, so reopening the reader or a
        // relaunch through openLastReadPage resumes here.
        savePagePreferences()
        super.onBackPressed()
    }

    /**
     * Saving on every pause keeps the stored position current when the user switches away without
     * pressing back.
     */
    override fun onPause() {
        savePagePreferences()
        super.onPause()
    }

    /**
     * Font sizes and typeface must be set before initialiseEngine, which passes them to the
     * engine. prepareNavDrawer only posts its work to the main looper, so by the time it runs,
     * bookMeta, which is assigned on the next lines, is already set; its bookMeta!! relies on this
     * order.
     */
    private fun initPage() {
        setFontMetrics()
        setFontFace()
        prepareNavDrawer()
        this.bookMeta = this.app.loadBookMeta(bookId)
        initialiseEngine()
        initializeChapter()
    }

    /**
     * Initialises the rendering engine
     *
     *
     **/
    private fun initialiseEngine() {
        // For a 1080-pixel-wide layout this gives a page width of 1015.2 and a padding of 21.6
        // pixels; initializeChapter passes the same 94% width to the parser.
        val pageWidth = 0.94f * screenWidth
        val padding = 0.02f * screenWidth

        val hasImages = bookMeta?.hasImages ?: false
        engine = RenderingEngine(paint, lineSpacing, titleFontSize, headerFontSize, physicalFontSize,
                pageHeadingFontSize, pageWidth, Color.BLACK, Color.GRAY, padding, 0f, hasImages)
        // Both pages must draw with the same engine so that the fonts and colours match as they
        // swap.
        findViewById<PaperView>(R.id.book_reader_left_page).setEngine(engine)
        findViewById<PaperView>(R.id.book_reader_right_page).setEngine(engine)
        // setReaderMode must come after the engine is created, because setLayout calls
        // engine.setFontColor.
        setReaderMode()
    }

    /**
     * Loads the chapter to be read
     *
     **/
    private fun initializeChapter() {
        // The parse is posted as a separate main-looper message after showLoadingView, so the
        // loading layout is in place before the parsing work runs. If loadChapter returns null,
        // nothing further happens here and the loading layout stays visible.
        runOnUiThread {
            showLoadingView()
            pageLoaded = false

            Handler(Looper.getMainLooper()).post {
                // A packaged book reads a relative name such as section3.bml through the asset
                // manager. Any other book reads <filesDir>/<bookId>/section3.bml, and the same
                // folder is passed as the root for its other files.
                val filePath = if (PackagedBookId == this@BookReaderActivity.bookId) "section${this@BookReaderActivity.sectionId}.bml"
                    else "${this@BookReaderActivity.filesDir.absolutePath}/${this@BookReaderActivity.bookId}/section${this@BookReaderActivity.sectionId}.bml"

                val root = if (PackagedBookId == this@BookReaderActivity.bookId) ""
                else "${this@BookReaderActivity.filesDir.absolutePath}/${this@BookReaderActivity.bookId}/"

                val parser = BookParser(filePath, root, this.assets)
                // The chapter is split into pages using 94% of the width and 96% of the height,
                // with the same paint and font sizes the engine uses, so the page breaks match the
                // drawing.
                parser.loadChapter(PackagedBookId == this@BookReaderActivity.bookId, this@BookReaderActivity.chapterId, paint,
                        0.94f * screenWidth, 0.96f * screenHeight, pageHeadingFontSize, titleFontSize, headerFontSize, physicalFontSize, lineSpacing)?.also {
                    this@BookReaderActivity.chapter = it
                    this@BookReaderActivity.pageLoaded = true

                    // Route after parsing: without ads, show at once. After the first page, show
                    // an ad only if the timer has marked one as due, and otherwise show the page.
                    // On the very first load, wait until the ad request has finished as well.
                    if (app.adsRemoved) {
                        displayPageContent()
                    } else if (firstPageLoaded) {
                        if (this@BookReaderActivity.adTimerOver) {
                            showAd()
                        } else {
                            displayPageContent()
                        }
                    } else {
                        handleFirstTimeLoading()
                    }
                }
            }
        }
    }

    /**
     * This method prepares the chapter list in the left side nav Drawer menu.
     *
     * @return true if the preparation was posted to the main thread
     *
     */
    private fun prepareNavDrawer(): Boolean {
        // The setup is posted rather than run directly, so it runs after initPage has loaded
        // bookMeta. The Boolean result only reports whether the post was queued. Drawer groups
        // count from 0, so the current section is expanded at sectionId - 1.
        return Handler(Looper.getMainLooper()).post {
            navMenuAdapter = NavMenuAdapter(this@BookReaderActivity, bookMeta!!, sectionId, chapterId)
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setAdapter(navMenuAdapter)
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)

            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                sectionId = groupPosition + 1
                chapterId = childPosition + 1

                initializeChapter()

                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

                navMenuAdapter?.sectionId = sectionId
                navMenuAdapter?.chapterId = chapterId
                navMenuAdapter?.notifyDataSetChanged()
                // Returning false reports the click as not handled to the list view.
                false
            }

            // Expanding one section collapses the previously expanded one, so at most one group
            // stays open through this listener.
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).setOnGroupExpandListener { groupPosition ->
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                }
                lastExpandedPosition = groupPosition
            }

            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).addHeaderView(layoutInflater.inflate(R.layout.nav_menu_header, null))
            findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).addFooterView(layoutInflater.inflate(R.layout.nav_menu_footer, null))

            // The drawer cover image is fetched by bookMeta.id; the year text is filled only when
            // the application holds book data.
            showImage(this@BookReaderActivity, "https://assets.reader.example/books/store/tamil/${bookMeta!!.id}.png",
                    findViewById<ImageView>(R.id.book_reader_nav_drawer_img))
            findViewById<TextView>(R.id.book_reader_nav_drawer_title).text = bookMeta!!.title
            val bookData = app.bookData
            if (bookData != null) {
                findViewById<TextView>(R.id.book_reader_nav_drawer_year_txt).text = bookData.published
            }

            // Called inside the posted block, so the menu listeners are attached only after the
            // drawer has been built.
            prepareMenus()
        }
    }

    /**
     * Attaches the click handlers for the drawer entries and the top menu bar. Every handler calls
     * back into this activity's own methods or starts another screen.
     */
    private fun prepareMenus() {
        findViewById<ImageView>(R.id.book_reader_menu_nav_drawer).setOnClickListener {
            // The drawer button acts as a toggle for the drawer that slides in from the left.
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            }
            else {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.LEFT)
            }
        }

        findViewById<TextView>(R.id.navMenuHelp).setOnClickListener {
            val dialog = HelpUsDialog(this)
            dialog.show()
            dialog.setDialog({ rateNow(this) },
                { mailNow(this) },
                { moreApps(this) })
        }

        findViewById<TextView>(R.id.navMenuReset).setOnClickListener {
            resetSettings()
        }

        findViewById<TextView>(R.id.navMenuSearch).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            }

            // The search dialog opens 200 ms after the drawer is asked to close, so the two do not
            // overlap on screen.
            Handler(Looper.getMainLooper()).postDelayed({
                val dialog = SearchDialog(this)
                dialog.show()
                dialog.setDialog(handler = SearchTermHandler(this))
            }, 200)
        }

        findViewById<TextView>(R.id.navMenuLastRead).setOnClickListener {
            openLastReadPage()
        }

        findViewById<TextView>(R.id.navMenuBookmark).setOnClickListener {
            startActivity(Intent(this, BookmarkActivity::class.java))
        }

        findViewById<TextView>(R.id.navMenuDownloadFonts).setOnClickListener {
            // The font pack is downloaded with an empty folder argument and no success or failure
            // handlers, so only the progress dialog reports on it.
            downloadAssets("https://assets.reader.example/books/aesthetics/fonts.zip",
                    "fonts.zip", "", 143360)
        }

        findViewById<TextView>(R.id.navMenuDownloadThemes).setOnClickListener {
            downloadAssets("https://assets.reader.example/books/aesthetics/bg.zip",
                    "bg.zip", "", 1730000)
        }

        findViewById<ImageView>(R.id.navMenuHome).setOnClickListener {
            val intent = Intent(this, LaunchActivity::class.java)
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing launch screen in the task, if there
            // is one, and finishes the activities above it, this reader included.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        findViewById<ImageView>(R.id.navMenuRating).setOnClickListener {
            rateNow(this)
        }

        findViewById<ImageView>(R.id.navMenuMail).setOnClickListener {
            mailNow(this)
        }

        findViewById<ImageView>(R.id.navMenuFacebook).setOnClickListener {
            openFaceBook()
        }

        findViewById<ImageView>(R.id.navMenuMoreApps).setOnClickListener {
            moreApps(this)
        }

        findViewById<ImageView>(R.id.book_reader_menu_bookmark).setOnClickListener {
            hideMenu(0)
            bookmarkPage()
        }

        findViewById<ImageView>(R.id.book_reader_menu_audio).setOnClickListener {
            // The audio player needs a connection. It receives the current book, section and
            // chapter, and app.audioBookData is set to the current book data before it starts.
            if (this.app.isDeviceOnline()) {
                val intent = Intent(this, AudioBookMediaPlayerActivity::class.java)
                this.app.audioBookData = this.app.bookData
                intent.putExtra("MediaPlayerIntentFrom", this.app.audioBookIntentFromBookReader)
                intent.putExtra("BookId", bookId)
                intent.putExtra("SectionId", sectionId)
                intent.putExtra("ChapterId", chapterId)
                startActivity(intent)
            }
            else {
                runOnUiThread {
                    showMessage("Sorry!", "Please check your internet connection!") {}
                }
            }
        }

        findViewById<ImageView>(R.id.book_reader_menu_rotate).setOnClickListener {
            hideMenu(0)
            // Rotation flips between the two orientations: if landscape is currently requested the
            // result is false (portrait), otherwise true. The metrics, engine and chapter are then
            // rebuilt, which re-paginates the chapter and opens it at page 0.
            currentOrientation = requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            setDisplayMetrics()
            initialiseEngine()
            initializeChapter()
        }

        findViewById<ImageView>(R.id.book_reader_menu_tools).setOnClickListener {
            hideMenu(0)
            // The reading tools dialog is opened after the menu bar starts hiding.
            displayReadingToolsUI()
        }
    }

    /**
     * Opens the store page for this app's own package name.
     */
    internal fun rateNow(activity: BookReaderActivity) {
        val packageName = activity.packageName
        activity.openPlayStore(packageName)
    }

    internal fun mailNow(activity: BookReaderActivity) {
        // Builds a mailto compose intent addressed through Uri.fromParts, with a subject built
        // from the app_name string resource.
        val mailIntent = Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@reader.example", null))
        mailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Reg: " + activity.resources.getString(R.string.app_name) + " - Suggestions")
        mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi Alex, \n")
        activity.startActivity(mailIntent)
    }

    internal fun moreApps(activity: BookReaderActivity) {
        activity.openPlayStoreChannel()
    }

    /**
     * Show the book menu facilities
     *
     **/
    private fun showMenu(startDelay: Long, autohide: Boolean) {
        // Showing the menu also leaves full-screen mode, so the status bar returns together with
        // the menu bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Animating translationY to 0 slides the menu bar back to its laid-out position over 250
        // ms, after startDelay.
        val animation = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.book_reader_menu_bar), "translationY", 0f)

        animation.startDelay = startDelay
        animation.duration = 250
        animation.start()
        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // hides the menu again once it has been shown, when requested
                if (autohide) {
                    // With autohide, the bar slides back out 1000 ms after it has finished
                    // appearing; onCreate uses this on launches that skip the tour.
                    hideMenu(1000)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        })
        // The flag changes immediately, not when the animation ends, so a tap during the slide
        // already counts the menu as shown.
        isMenuShown = true
    }

    /**
     * Hides the book menu facilities
     *
     **/
    internal fun hideMenu(startDelay: Long) {
        // Moving the bar up by its own height puts it just above the top edge; a bar 150 pixels
        // tall ends at translationY -150.
        val animation = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.book_reader_menu_bar), "translationY",
                (-findViewById<LinearLayout>(R.id.book_reader_menu_bar).height).toFloat())
        animation.startDelay = startDelay
        animation.duration = 250
        animation.start()
        isMenuShown = false

        hideSystemNavigationBar()

        // Full-screen mode is restored, undoing the flags that showMenu set.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
    }

    /**
     * Swaps the page animator for the loading layout; displayPageContent performs the reverse
     * swap.
     */
    private fun showLoadingView() {
        runOnUiThread {
            isLoadingLayout = true
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.VISIBLE
        }
    }

    ///////////////////////////////////////////////////////////////////////::::
    /// This section contains the display settings of reading facilities
    ///////////////////////////////////////////////////////////////////////::::

    /**
     * This gets the notch display height if the phone is having notch
     *
     * @return status bar height - that includes the notch display height
     *
     */
    private fun getNotchDisplayHeight(): Int {
        // Looks up the platform's status_bar_height dimension. It counts as notch height only when
        // it exceeds dpToPixel(24f): if that gives 72, a status bar of 84 returns 84 and one of 63
        // returns 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

        val statusBarHeight = if (resourceId > 0)
            resources.getDimensionPixelSize(resourceId)
        else
            0

        return if (statusBarHeight > dpToPixel(24f)) statusBarHeight else 0
    }

    /**
     * Setting the display metrics
     *
     *
     */
    private fun setDisplayMetrics() {
        // The raw size is captured once in onCreate, so for landscape the stored values are
        // swapped here. With a layout width of 1080, the swipe threshold becomes 183.6 pixels and
        // the tap threshold 43.2 pixels.
        if (currentOrientation) {
            screenHeight = actualScreenWidth.toFloat()
            screenWidth = actualScreenHeight.toFloat()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            screenHeight = actualScreenHeight.toFloat()
            screenWidth = actualScreenWidth.toFloat()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        scrollThreshold = 0.17f * screenWidth
        touchThreshold = 0.04f *  screenWidth
    }

    /**
     * This gives the width and height of the device.
     *
     * @return [Pair] width in pixels at first and then the height in pixels
     *
     */
    private fun getWidthHeight(): Pair<Int, Int> {
        // On API 30 and above, the bounds of the current window metrics are used. Older versions
        // use the display's real metrics, falling back to the system resources' metrics when there
        // is no default display.
        return if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = this.getSystemService(WindowManager::class.java).currentWindowMetrics
            val width = windowMetrics.bounds.width()
            val height = windowMetrics.bounds.height()
            Pair(width, height)
        } else {
            val display = this.windowManager.defaultDisplay
            val outMetrics = if (display != null) {
                val outMetrics = DisplayMetrics()
                display.getRealMetrics(outMetrics)
                outMetrics
            } else {
                Resources.getSystem().displayMetrics
            }
            val screenWidth = outMetrics.widthPixels
            val screenHeight = outMetrics.heightPixels
            Pair(screenWidth, screenHeight)
        }
    }

    /**
     * Using the required font size, calculate the physical font size.
     *
     *
     */
    private fun setFontMetrics() {
        // Each size is stored as a string resource, parsed as dp and converted to pixels. At
        // density 2, a value of 18 gives 36 pixels, with 23.76 line spacing, a 54 title, a 45
        // header and a 27 page heading; a non-numeric string would make toFloat throw.
        val fontSize = when (currentFontSize) {
            0 -> {
                resources.getString(R.string.font_size_vsmall).toFloat()
            }
            1 -> {
                resources.getString(R.string.font_size_small).toFloat()
            }
            2 -> {
                resources.getString(R.string.font_size_medium).toFloat()
            }
            3 -> {
                resources.getString(R.string.font_size_large).toFloat()
            }
            4 -> {
                resources.getString(R.string.font_size_xlarge).toFloat()
            }
            else -> {
                resources.getString(R.string.font_size_medium).toFloat()
            }
        }
        physicalFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                fontSize, resources.displayMetrics)
        lineSpacing = 0.66f * physicalFontSize
        titleFontSize = 1.5f * physicalFontSize
        headerFontSize = 1.25f * physicalFontSize
        pageHeadingFontSize = 0.75f * physicalFontSize
    }

    /**
     * Setup the custom font face
     *
     *
     */
    private fun setFontFace() {
        if (currentFontFace > 0) {
            // Font face index n above zero loads entry n-1 of font_names from the assets, so index
            // 1 maps to the first font listed.
            paint.typeface = Typeface.createFromAsset(this.assets, resources.getStringArray(R.array.font_names)[currentFontFace - 1])
        } else {
            paint.typeface = Typeface.DEFAULT
        }
    }

    /**
     * Forces both pages to redraw, for example after their colours have changed.
     */
    private fun refreshViews() {
        findViewById<PaperView>(R.id.book_reader_left_page).invalidate()
        findViewById<PaperView>(R.id.book_reader_right_page).invalidate()
    }

    ///////////////////////////////////////////////////////////////////////::::
    /// This section contains the layout animation methods and engine settings
    ///////////////////////////////////////////////////////////////////////::::

    /**
     * Initialize the pages with common parameters
     *
     * @param page - the page view to show the current page on
     *
     */
    private fun setPage(page: PaperView?) {
        // The page number passed to the view counts from 1 (pageId + 1). pages[pageId] throws if
        // pageId is outside the chapter, so callers must keep it within 0 to pages.size - 1.
        chapter?.apply {
            page?.setTotalPages(pages.size)
            page?.setPageIndex(pageId + 1)
            page?.setPage(pages[pageId])
        }
    }

    /**
     * Reader page mode. This applies the layout of the current background.
     *
     *
     */
    private fun setReaderMode() {
        // Stored indices 0 to 6 map to the seven layouts; any other value leaves the current
        // background and font colours unchanged. No refresh is requested, because the pages are
        // drawn later by displayPageContent.
        when (currentBackground) {
            0 -> setLayout(PageLayout.Day, false)
            1 -> setLayout(PageLayout.Night, false)
            2 -> setLayout(PageLayout.Sepia, false)
            3 -> setLayout(PageLayout.DarkGrey, false)
            4 -> setLayout(PageLayout.LiteGrey, false)
            5 -> setLayout(PageLayout.Green, false)
            6 -> setLayout(PageLayout.ClassicPaper, false)
        }
    }

    /**
     * Update the main page background layout to the `Layout` requested
     *
     * @param newLayout - Reader layout to display the view
     *
     */
    private fun setLayout(newLayout: PageLayout, refresh: Boolean) {
        // Each page's graphicElements list is cleared before the colours change.
        chapter?.pages?.forEach {
            it.graphicElements.clear()
        }

        when (newLayout) {
            PageLayout.Day -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.WHITE)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.WHITE)
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.BLACK)
                engine.setFontColor(Color.BLACK, Color.GRAY)
            }

            PageLayout.Night -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.BLACK)
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.BLACK)
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.WHITE)
                engine.setFontColor(Color.WHITE, Color.GRAY)
            }

            PageLayout.Sepia -> {
                findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<RelativeLayout>(R.id.book_reader_loading_layout).setBackgroundColor(Color.argb(255, 233, 216, 188))
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 89, 65, 43))
                engine.setFontColor(Color.argb(255, 89, 65, 43), Color.BLACK)
            }

            PageLayout.DarkGrey -> {
                // Image backgrounds come from PNGs in filesDir. If the file is missing, the
                // settings dialog is closed and the zip is downloaded. On failure the reader falls
                // back to Day (both the stored index and the layout); on success this method runs
                // again with the file present and refresh on.
                if (!this.app.hasLocalAssetFile(this.filesDir.absolutePath, "bg_dark_grey.png")) {
                    this.settingDialog?.dismiss()
                    downloadAssets("https://assets.reader.example/books/aesthetics/bg_dark_grey.zip", "bg_dark_grey.zip", "", 405504, {
                        this.currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.DarkGrey, true)
                    })
                }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_dark_grey.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_dark_grey.png")
                }
                // The loading text and font colours are applied even while the background is still
                // downloading, so they are in effect before the image arrives.
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 113, 110, 106))
                engine.setFontColor(Color.argb(255, 149, 147, 143), Color.argb(255, 113, 110, 106))
            }

            PageLayout.LiteGrey -> {
                if (!this.app.hasLocalAssetFile(this.filesDir.absolutePath, "bg_lite_grey.png")) {
                    this.settingDialog?.dismiss()
                    downloadAssets("https://assets.reader.example/books/aesthetics/bg_lite_grey.zip", "bg_lite_grey.zip", "", 567296, {
                        this.currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.LiteGrey, true)
                    })
                }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_lite_grey.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_lite_grey.png")
                }
                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 119, 113, 105))
                engine.setFontColor(Color.argb(255, 53, 47, 39), Color.argb(255, 119, 113, 105))
            }

            PageLayout.Green -> {
                if (!this.app.hasLocalAssetFile(this.filesDir.absolutePath, "bg_green.png")) {
                    this.settingDialog?.dismiss()
                    downloadAssets("https://assets.reader.example/books/aesthetics/bg_green.zip", "bg_green.zip", "", 332800, {
                        this.currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.Green, true)
                    })
                }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_green.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_green.png")
                }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 122, 135, 122))
                engine.setFontColor(Color.argb(255, 44, 42, 44), Color.argb(255, 122, 135, 122))
            }

            PageLayout.ClassicPaper -> {
                if (!this.app.hasLocalAssetFile(this.filesDir.absolutePath, "bg_sepia.png")) {
                    this.settingDialog?.dismiss()
                    downloadAssets("https://assets.reader.example/books/aesthetics/bg_sepia.zip", "bg_sepia.zip", "", 419840, {
                        this.currentBackground = PageLayout.Day.value
                        setLayout(PageLayout.Day, true)
                    }, {
                        setLayout(PageLayout.ClassicPaper, true)
                    })
                }
                else {
                    findViewById<RelativeLayout>(R.id.book_reader_page_root_layout).background = getBgDrawable("bg_sepia.png")
                    findViewById<RelativeLayout>(R.id.book_reader_loading_layout).background = getBgDrawable("bg_sepia.png")
                }

                findViewById<TextView>(R.id.book_reader_loading_text).setTextColor(Color.argb(255, 69, 55, 50))
                engine.setFontColor(Color.argb(255, 69, 55, 50), Color.argb(255, 118, 108, 93))
            }
        }

        // Only explicit changes (a dialog choice or a finished download) redraw here; the initial
        // call from setReaderMode leaves drawing to displayPageContent.
        if (refresh) {
            refreshViews()
        }
    }

    /**
     * This gets the background drawable from the app's files directory.
     *
     * @param imgName the background image name
     *
     **/
    private fun getBgDrawable(imgName: String): Drawable? {
        // Any failure to open or decode the file is logged and null is returned, and that null is
        // then set as the layout background.
        try {
            return FileInputStream(File("${this.filesDir.absolutePath}/${imgName}")).use { Drawable.createFromStream(it, null) }
        } catch (e: Exception) {
            Log.e("WHILOGS", "Exception while loading the background drawable", e)
        }
        return null
    }

    private fun handleTouchEvent(xMoved: Float) {
        // xMoved is down x minus up x, so a positive value means the finger travelled left. For
        // example, with thresholds of 183.6 and 43.2: a 600-pixel leftward swipe goes forward, a
        // 20-pixel move toggles the menu, and a 100-pixel move is treated as a touch on the half
        // of the screen where it started.
        if (abs(xMoved) > scrollThreshold) {
            if (xMoved > 0) {
                rightClicked()
            } else {
                leftClicked()
            }
        } else if (abs(xMoved) < touchThreshold) { // a tap toggles the menu
            // Taps are ignored while the drawer is open, so the menu bar does not toggle behind
            // it.
            if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(Gravity.LEFT)) {
                if (isMenuShown)
                    hideMenu(0)
                else {
                    showMenu(0, false)
                }
            }
        } else if (mDownX <= findViewById<ViewAnimator>(R.id.book_reader_page_animator).width * 0.5f) { // left zone touch
            leftClicked()
        } else { // right zone touch
            rightClicked()
        }
    }

    /**
     * Responsible to turn the page and move to next page from left to right
     *
     *
     */
    private fun rightClicked() {
        // Only runs once a chapter and book metadata exist. Within a chapter, the next page is
        // drawn into the hidden child ((shown + 1) % 2) and slid in. On the last page it either
        // reports the end of the book, moves to the next chapter, or moves to chapter 1 of the
        // next section. Both moves go through initializeChapter, and may therefore show an ad.
        if (isMenuShown)
            hideMenu(0)

        chapter?.apply currentChapter@{
            bookMeta?.apply {
                if (pageId < this@currentChapter.pages.size - 1) {
                    // For example, with 12 pages, pageId 10 advances to 11. At pageId 11 (the last
                    // page) the else branch moves to the next chapter instead.
                    pageId++
                    val index = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                    val page = findViewById<ViewAnimator>(R.id.book_reader_page_animator).getChildAt(index) as PaperView
                    setPage(page)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation = AnimationUtils.loadAnimation(this@BookReaderActivity, R.anim.push_left_in)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation = AnimationUtils.loadAnimation(this@BookReaderActivity, R.anim.push_left_out)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = index
                } else {
                    // The end of the book is the last chapter of the last section, where
                    // sections.size and chapters.size give the 1-based ids of the last entries.
                    if ((this@BookReaderActivity.sectionId == this.sections.size) &&
                            (this@BookReaderActivity.chapterId == this.sections[this@BookReaderActivity.sectionId - 1].chapters.size)) {
                        Toast.makeText(this@BookReaderActivity, "You are at end of the book", Toast.LENGTH_SHORT).show()
                    }
                    else if (this@BookReaderActivity.chapterId < this.sections[this@BookReaderActivity.sectionId - 1].chapters.size) {
                        this@BookReaderActivity.chapterId = this@BookReaderActivity.chapterId + 1
                        this@BookReaderActivity.pageId = 0

                        this@BookReaderActivity.initializeChapter()

                        // The drawer is brought in line with the new position: the last expanded
                        // group is collapsed, the current section is expanded, and the adapter is
                        // told the new ids.
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                        highlightNavMenu()
                    }
                    else {
                        // The section changes here, but the drawer groups are left as they are;
                        // only the highlighted ids are updated.
                        this@BookReaderActivity.sectionId++
                        this@BookReaderActivity.chapterId = 1
                        this@BookReaderActivity.pageId = 0

                        this@BookReaderActivity.initializeChapter()
                        highlightNavMenu()
                    }
                }
            }
        }
    }

    /**
     * Responsible to turn the page and move to previous page from right to left
     *
     *
     */
    private fun leftClicked() {
        // The mirror of rightClicked. Going back past page 0 of a chapter opens the previous
        // chapter on its last page by setting isSetCurrentPageToLastPage, because the page count
        // is only known after the parse.
        if (isMenuShown)
            hideMenu(0)

        chapter?.apply {
            bookMeta?.apply {
                if (this@BookReaderActivity.pageId > 0) {
                    this@BookReaderActivity.pageId--

                    val index = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                    val page = findViewById<ViewAnimator>(R.id.book_reader_page_animator).getChildAt(index) as PaperView
                    setPage(page)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).inAnimation = AnimationUtils.loadAnimation(this@BookReaderActivity, R.anim.push_right_in)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).outAnimation = AnimationUtils.loadAnimation(this@BookReaderActivity, R.anim.push_right_out)
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = index
                } else {
                    if (sectionId == 1 && this@BookReaderActivity.chapterId == 1) {
                        Toast.makeText(this@BookReaderActivity, "You are at beginning of the book", Toast.LENGTH_SHORT).show()
                    }
                    else if (this@BookReaderActivity.chapterId == 1) {
                        // Moving back from chapter 1 lands on the last chapter of the previous
                        // section. From section 3, chapter 1, it goes to section 2 at the chapter
                        // whose number equals section 2's chapter count.
                        this@BookReaderActivity.sectionId--
                        this@BookReaderActivity.chapterId = this.sections[this@BookReaderActivity.sectionId - 1].chapters.size
                        // pageId is temporarily 0; displayPageContent replaces it with pages.size
                        // - 1 once the chapter is parsed.
                        this@BookReaderActivity.pageId = 0
                        isSetCurrentPageToLastPage = true

                        this@BookReaderActivity.initializeChapter()

                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).collapseGroup(lastExpandedPosition)
                        findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list).expandGroup(sectionId - 1)
                        highlightNavMenu()
                    }
                    else {
                        this@BookReaderActivity.chapterId--
                        this@BookReaderActivity.pageId = 0
                        isSetCurrentPageToLastPage = true

                        this@BookReaderActivity.initializeChapter()
                        highlightNavMenu()
                    }
                }
            }
        }
    }

    /**
     * Updates the adapter's current ids and notifies it, so the drawer marks the chapter being
     * read.
     */
    private fun highlightNavMenu() {
        navMenuAdapter?.sectionId = sectionId
        navMenuAdapter?.chapterId = chapterId
        navMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * This method is responsible for resetting the settings made.
     *
     * Shows a confirmation box, if the value received is Yes, then proceed
     * to reset the settings.
     *
     *
     */
    private fun resetSettings() {
        // After confirmation, the four display settings return to their defaults and are saved
        // along with the current position. The screen is then relaunched through openLastReadPage,
        // which reads back exactly these saved values.
        runOnUiThread {
            askUser("Reset Page Settings",
                "Do you want to reset the settings to default?",
                Pair("Yes", {
                    currentFontSize = DefaultFontSizeIndex
                    currentFontFace = DefaultFontFaceIndex
                    currentBackground = DefaultReadModeIndex
                    currentOrientation = DefaultScreenOrientation
                    savePagePreferences()
                    openLastReadPage()
                }), Pair("No", {}))
        }
    }

    /**
     * Starts this activity again with CLEAR_TOP, passing every stored last-read value as an extra
     * so that onCreate's intent-first lookup uses them. Each missing key falls back to the current
     * field value or the default.
     */
    internal fun openLastReadPage() {
        runOnUiThread {
            val newIntent = Intent(this, BookReaderActivity::class.java)
            newIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            val preference = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
            newIntent.putExtra("BookId", preference.getInt("LastReadBookId", bookId))
            newIntent.putExtra("SectionId", preference.getInt("LastReadSectionId", sectionId))
            newIntent.putExtra("ChapterId", preference.getInt("LastReadChapterId", chapterId))
            newIntent.putExtra("PageId", preference.getInt("LastReadPageId", pageId))
            newIntent.putExtra("FontSize", preference.getInt("LastReadFontSize", DefaultFontSizeIndex))
            newIntent.putExtra("FontFace", preference.getInt("LastReadFontFace", DefaultFontFaceIndex))
            newIntent.putExtra("BackgroundId", preference.getInt("LastReadBackground", DefaultReadModeIndex))
            newIntent.putExtra("ScreenOrientation", preference.getBoolean("LastReadOrientation", DefaultScreenOrientation))
            startActivity(newIntent)
        }
    }

    /**
     * The first block overwrites the single last-read record. The second block keeps one record
     * per book in StoreShelfBooks: records are separated by "~~" and fields by "~", in the order
     * id, section, chapter, page, background, font size, face, orientation.
     */
    private fun savePagePreferences() {
        val preference = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val preferenceEditor = preference.edit()

        preferenceEditor.putInt("LastReadBookId", this.bookId)
        preferenceEditor.putInt("LastReadSectionId", this.sectionId)
        preferenceEditor.putInt("LastReadChapterId", this.chapterId)
        preferenceEditor.putInt("LastReadPageId", this.pageId)
        preferenceEditor.putInt("LastReadFontSize", this.currentFontSize)
        preferenceEditor.putInt("LastReadFontFace", this.currentFontFace)
        preferenceEditor.putInt("LastReadBackground", this.currentBackground)
        preferenceEditor.putBoolean("LastReadOrientation", this.currentOrientation)
        preferenceEditor.apply()

        //Saves the current book to the shelf
        val storeShelfBooks = preference.getString("StoreShelfBooks", "")
        if (storeShelfBooks != null) {
            val booksData = StringBuffer()
            var newBook = true

            // Records whose first field matches bookId are replaced with the current values and
            // the rest are copied unchanged. For a stored "7~1~1~0~0~2~0~false" and book 9, the
            // record for book 9 is added after it, joined by "~~".
            storeShelfBooks.split("~~").forEach { book ->
                val shelfBookId = book.split("~")[0].toIntOrNull()
                var data = book

                if (shelfBookId != null && shelfBookId == this.bookId) {
                    data = "${this.bookId}~${this.sectionId}~${this.chapterId}~${this.pageId}~${this.currentBackground}~${this.currentFontSize}~${this.currentFontFace}~${this.currentOrientation}"
                    newBook = false
                }

                if (booksData.isNotEmpty()) {
                    data = "~~$data"
                }
                booksData.append(data)
            }

            // An empty stored string splits into a single empty record, which appends nothing, so
            // the new record is then written without a leading separator.
            if (newBook) {
                var data = "${this.bookId}~${this.sectionId}~${this.chapterId}~${this.pageId}~${this.currentBackground}~${this.currentFontSize}~${this.currentFontFace}~${this.currentOrientation}"
                if (booksData.isNotEmpty()) {
                    data = "~~$data"
                }

                booksData.append(data)
            }
            val editor = preference.edit()
            editor.putString("StoreShelfBooks", booksData.toString())
            editor.apply()
        }
    }

    /**
     * Opens a progress dialog at 0 and starts ZipFileDownloader for the URL. The success handler
     * and failHandler go to AssetsDownloadListener in the order (handler, failHandler), which is
     * the reverse of this method's parameter order.
     */
    private fun downloadAssets(url: String, filename: String, folder: String, fileSize: Int, failHandler: (() -> Unit)? = null, handler: (() -> Unit)? = null) {
        runOnUiThread {
            val progress = ProgressBarDialog(this)
            progress.show()
            progress.setDialog(resources.getString(R.string.please_wait),
                resources.getString(R.string.assets_downloading_message))
            progress.setProgress(0)

            ZipFileDownloader(this, filename, folder, fileSize, AssetsDownloadListener(this, progress, handler, failHandler), true).execute(url)
        }
    }

    private fun getFirstTwoLinesInPageContent(activity: BookReaderActivity): String {
        // Joins the script of every paragraph command on the current page, each followed by a
        // space, and cuts the result to its first 255 characters. chapter!! requires a chapter to
        // have been parsed.
        return StringBuffer().run {
            activity.chapter!!.pages[pageId].commands.forEach { command ->
                if (command.type == CommandType.Paragraph) {
                    append("${command.script} ")
                }
            }
            if (length > 255) {
                substring(0, 255)
            }
            else {
                this.toString()
            }
        }
    }

    private fun bookmarkPage() {
        // One bookmark record: book id, section number and title, chapter number and chapter
        // entry, page, the four display settings, and the page excerpt as the last field, all
        // separated by "~".
        val data = "${bookId}~${sectionId}~${bookMeta!!.sections[sectionId - 1].title}~${chapterId}~${bookMeta!!.sections[sectionId - 1].chapters[chapterId - 1]}~${pageId}~${currentBackground}~${currentFontSize}~${currentFontFace}~${currentOrientation}~${getFirstTwoLinesInPageContent(this)}"
        var newData = ""
        val preferences = getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val prefData = preferences.getString("PrefReaderBookmarks", "") ?: ""
        // A blank stored string still splits into one empty entry, so the list size is never below
        // 1.
        val bookmarkList = prefData.trim().split("~~").toMutableList()

        // With eleven or more stored entries, the entry at index 10 is overwritten and the list is
        // rejoined. With twelve entries, the eleventh is replaced and the twelfth is kept. With
        // fewer entries, the record is simply appended after "~~".
        if (bookmarkList.size > 10) {
            bookmarkList[10] = data
            bookmarkList.forEachIndexed { i, _ ->
                newData += if (i == 0) bookmarkList[i] else "~~${bookmarkList[i]}"
            }
        }
        else {
            newData = if (prefData.trim().isEmpty()) "${prefData.trim()}${data}"
            else "${prefData.trim()}~~${data}"
        }

        val editor = preferences.edit()
        // Three passes of halving double spaces shrink a run of up to eight spaces to one (8 to 4
        // to 2 to 1). This applies to the whole stored string, not just the new record.
        editor.putString("PrefReaderBookmarks", newData.replace("  ", " ").replace("  ", " ").replace("  ", " "))
        editor.apply()
        showMessage("Bookmarks", "The page has been added to your favorites list.") {}
    }

    ///////////////////////////////////////////////////////////////////////::::
    /// This section contains the reading facilities settings
    ///////////////////////////////////////////////////////////////////////::::

    private fun reloadChapter(activity: BookReaderActivity) {
        // A size or face change invalidates the previous page breaks, so the engine is rebuilt
        // with the new metrics and the chapter is re-parsed from page 0.
        activity.pageId = 0
        activity.initialiseEngine()
        activity.initializeChapter()
    }

    /**
     * Displays the user interface positioned at the bottom of the screen.
     *
     * It has capabilities to set size, look & feel, background, color of the phone screen
     * display buttons.
     *
     *
     */
    private fun displayReadingToolsUI() {
        // Font size and face changes re-paginate the chapter. A background change only recolours
        // the pages, and an index with no PageLayout is ignored. The dialog is kept in
        // settingDialog so that setLayout can dismiss it while a background downloads.
        val dialog = ReadSettingsDialog(this)
        dialog.show()
        dialog.setDialog(currentFontSize, currentFontFace, currentBackground)
        dialog.setHandlers(fun(fontSize: Int) {
            currentFontSize = fontSize
            sendFirebaseEvent(firebaseAnalytics, "Font_size_${fontSize}")
            setFontMetrics()
            reloadChapter(this)
        }, fun(fontFace: Int) {
            currentFontFace = fontFace
            sendFirebaseEvent(firebaseAnalytics, "Font_face_${fontFace}")
            setFontFace()
            reloadChapter(this)
        }, fun(fontBackground: Int) {
            currentBackground = fontBackground
            sendFirebaseEvent(firebaseAnalytics, "Bg_${fontBackground}")
            val pageLayout = PageLayout.of(fontBackground)
            if (pageLayout != null) {
                setLayout(pageLayout, true)
            }
        })

        if (brightnessProgress == 0) {
            // The system brightness is read only while the stored progress is 0; if the setting is
            // absent, -1 is returned and stored.
            brightnessProgress = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        }

        dialog.setBrightness(brightnessProgress, fun(progress: Int) {
            this@BookReaderActivity.brightnessProgress = progress
        }) { setBrightness() }

        settingDialog = dialog
    }

    /**
     * This method sets the brightness level of screen.
     *
     */
    private fun setBrightness() {
        // Brightness progress ranges from 0 through 255 (full brightness).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The window brightness is set to progress/255, so 128 gives about 0.502. Without
            // permission to write settings, the system's manage-write-settings screen for this
            // package is opened instead; below API 23 nothing happens.
            if (Settings.System.canWrite(this)) {
                val layoutParams = this.window.attributes
                layoutParams.screenBrightness = brightnessProgress / 255.0f
                this.window.attributes = layoutParams
            } else {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////::::
    /// This section contains the Google mobile Ads related methods.
    ///////////////////////////////////////////////////////////////////////::::

    /**
     * This method shows the ad if an ad is already loaded
     */
    private fun showAd() {
        // The timer flag is cleared first, so only one chapter load per cycle can trigger an ad.
        // With an ad loaded, the page appears when the ad is dismissed; otherwise it appears
        // immediately. The refresh timer then restarts for 5 × 60 × 1000 = 300000 ms, after which
        // prepareAds makes an ad due again.
        runOnUiThread {
            this.adTimerOver = false

            if (this.app.adsRemoved) {
                displayPageContent()
            }
            else {
                if (this.interstitialAdMob != null) {
                    setCallBack()
                    this.interstitialAdMob?.show(this@BookReaderActivity)
                } else {
                    displayPageContent()
                }

                this.adTimerHandler?.removeCallbacks(this.adTimerRunnable!!)
                this.adTimerHandler?.postDelayed(this.adTimerRunnable!!, 5 * 60 * 1000)
            }
        }
    }

    /**
     * Links the ad's full-screen events to the reader: dismissing the ad reveals the page, and the
     * ad reference is dropped once it has been shown.
     */
    private fun setCallBack() {
        this.interstitialAdMob?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                displayPageContent()
            }

            // If the ad cannot be shown, it is dropped and the page is shown: on the first load
            // through the first-time path again, later at once, so the reader is not left on the
            // loading screen.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                this@BookReaderActivity.adLoadingInProgress = false
                this@BookReaderActivity.interstitialAdMob = null
                if (!this@BookReaderActivity.firstPageLoaded) {
                    handleFirstTimeLoading()
                } else {
                    displayPageContent()
                }
            }

            override fun onAdShowedFullScreenContent() {
                // The reference is cleared as soon as the ad is showing, so a later showAd loads
                // nothing stale and goes straight to displayPageContent unless a new ad has been
                // loaded.
                this@BookReaderActivity.interstitialAdMob = null
            }
        }
    }

    /**
     * Starts loading an interstitial ad
     */
    private fun prepareAds() {
        // Marking the load as in progress makes handleFirstTimeLoading wait for it. Setting
        // adTimerOver means the next chapter load after the first page will try to show an ad.
        runOnUiThread {
            this.adLoadingInProgress = true
            this.adTimerOver = true

            prepareAdMob()
        }
    }

    /**
     * Reveals the page animator and sets pageId: the intent value on the first display, otherwise
     * the last page when paging back, and 0 in all other cases. The page is drawn into child 0; if
     * child 1 is showing, (1 + 1) % 2 switches back to child 0. Without a chapter, only the
     * visibility changes.
     */
    private fun displayPageContent() {
        runOnUiThread {
            this.isLoadingLayout = false
            findViewById<ViewAnimator>(R.id.book_reader_page_animator).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.book_reader_loading_layout).visibility = View.GONE

            chapter?.apply {
                if (!isPageInitiatedFromIntent) {
                    if (isSetCurrentPageToLastPage) {
                        pageId = pages.size - 1
                        isSetCurrentPageToLastPage = false
                    } else {
                        pageId = 0
                    }
                }
                val page = findViewById<PaperView>(R.id.book_reader_left_page)
                setPage(page)
                if (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild != 0) {
                    val index = (findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild + 1) % 2
                    findViewById<ViewAnimator>(R.id.book_reader_page_animator).displayedChild = index
                }
                refreshViews()
            }

            if (isPageInitiatedFromIntent) {
                isPageInitiatedFromIntent = false
            }
            this.firstPageLoaded = true
        }
    }

    /**
     * This code prepares the ad, loads them.
     *
     *
     */
    private fun prepareAdMob() {
        // Loads an interstitial for adIdInterstitial. Whether the load succeeds or fails, it
        // clears adLoadingInProgress and, before the first page, calls handleFirstTimeLoading, so
        // a failed ad load still leads to the first page.
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this@BookReaderActivity,
            adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                log(adError.message)
                this@BookReaderActivity.interstitialAdMob = null
                this@BookReaderActivity.adLoadingInProgress = false
                if (!this@BookReaderActivity.firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                log("Ad was loaded.")
                this@BookReaderActivity.interstitialAdMob = interstitialAd
                this@BookReaderActivity.adLoadingInProgress = false
                if (!this@BookReaderActivity.firstPageLoaded) {
                    handleFirstTimeLoading()
                }
            }
        })
    }

    /**
     * Called by both the parse and the ad callbacks; whichever finishes second triggers showAd.
     * For example, if parsing ends first, adLoadingInProgress is still true and nothing happens;
     * the later onAdLoaded clears it and shows the ad, then the page.
     */
    private fun handleFirstTimeLoading() {
        if (this.pageLoaded) {
            if (!this.adLoadingInProgress) {
                showAd()
            }
        }
    }
}
