package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.*
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.HelpUsDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ReadSettingsDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.TourDialog
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.PageVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.TextElement
import com.sylanix.apps.tamil.kalki.ponniyin.view.PaperView
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** Jobs 12-17: the reader, its drawer, settings, bookmarks, in-book search and last read. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderJobsTest {

    private val app = RuntimeEnvironment.getApplication() as ReaderApplication
    /**
     * Set only by open, so touching reader, shown or tap before open fails with an
     * uninitialized-property error.
     */
    private lateinit var controller: ActivityController<BookReaderActivity>
    /**
     * A getter rather than a stored value, so after a second open in the same test it follows the
     * newest activity.
     */
    private val reader get() = controller.get()

    /**
     * Runs before every test, but StandInServer.start returns at once after its first call in the
     * JVM, so the ports are bound only once.
     */
    @Before
    fun startServer() = StandInServer.start()

    /** Lets animations, delayed posts and background work run. */
    private fun advance(millis: Long = 1500) {
        // idleFor moves the looper's clock forward, so posts delayed by up to millis run without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Animation time alone is not enough: settle also waits in real time so that results from
        // background threads, such as HTTP replies, are posted and run.
        settle(100)
    }

    /**
     * The page is a zero-based id, so at(b, 2, 1, 1) opens the second page, which shows as number
     * 2.
     */
    private fun at(book: Int, section: Int, chapter: Int, page: Int = 0) = Intent(app, BookReaderActivity::class.java)
        .putExtra("BookId", book).putExtra("SectionId", section).putExtra("ChapterId", chapter).putExtra("PageId", page)

    private fun open(intent: Intent? = null, toured: Boolean = true) {
        // Marking the gesture help as shown before the activity is built keeps TourDialog from
        // opening; job12 passes false to see it.
        if (toured) app.userHasShownGestureHelp()
        controller = Robolectric.buildActivity(BookReaderActivity::class.java, intent).setup()
        // 2500 ms covers loading the book and laying out the first page before any assertion reads
        // it.
        advance(2500)
    }

    /**
     * The cast to T is unchecked, so asking for the wrong type only fails where the value is used.
     */
    private fun <T> PaperView.field(name: String): T =
        PaperView::class.java.getDeclaredField(name).run { isAccessible = true; get(this@field) as T }

    /**
     * The animator's current child is the page on screen; the cast assumes every child is a
     * PaperView.
     */
    private fun paper() = reader.findViewById<ViewAnimator>(R.id.book_reader_page_animator).currentView as PaperView

    /** The page on screen: its number, the chapter's page count and the page's lines. */
    private fun shown(): Triple<Int, Int, List<String>> = paper().run {
        // pageNumber counts from 1 and pageCount is that chapter's total, so first == second means
        // the last page of the chapter.
        Triple(field("pageNumber"), field("pageCount"), field<PageVO>("currentPage").commands.map { it.script.trim() })
    }

    /**
     * The tests compare this with the chapter title on first and last pages alike, so every page's
     * first line is expected to be the heading.
     */
    private fun heading() = shown().third.first()

    private fun swipe(fromX: Float, toX: Float) {
        val animator = reader.findViewById<ViewAnimator>(R.id.book_reader_page_animator)
        val time = SystemClock.uptimeMillis()
        // Only DOWN and UP are sent, 50 ms apart at the same height, with no MOVE in between; the
        // distance between fromX and toX is all that tells a swipe from a tap.
        animator.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200f, 0))
        animator.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 200f, 0))
        // 800 ms lets the page-turn animation finish before the next read of shown.
        advance(800)
    }

    /**
     * Right to left (300 to 20) turns forward; previous is the mirror image.
     */
    private fun next() = swipe(300f, 20f)
    private fun previous() = swipe(20f, 300f)
    /**
     * Turns pages until the page number reaches the chapter's page count.
     */
    private fun toLastPage() { while (shown().let { it.first < it.second }) next() }
    /**
     * Section and chapter are 1-based here and indexed into 0-based lists, so title(2, 1) is
     * sections[1].chapters[0].
     */
    private fun title(section: Int, chapter: Int, book: Int = PackagedBookId) =
        app.loadBookMeta(book).sections[section - 1].chapters[chapter - 1]
    private fun tap(id: Int): Intent? {
        reader.findViewById<View>(id).performClick()
        advance(300)
        // nextStartedActivity removes the intent it returns, so each tap sees only what that click
        // started, or null when it started nothing.
        return shadowOf(reader).nextStartedActivity
    }
    /**
     * A missing extra reads as -1, so an absent key shows up in the compared list.
     */
    private fun Intent.ints(vararg keys: String) = keys.map { getIntExtra(it, -1) }
    private fun prefs() = app.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
    /**
     * The latest dialog shown anywhere in the test, not necessarily one that is still showing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    @Test
    fun job12_packagedBookOpensAfterTheTourAndTurnsPagesByTapAndSwipe() {
        // Opening with toured false is what makes the tour dialog appear.
        open(toured = false)
        assertTrue(dialog() is TourDialog && dialog().isShowing)
        dialog().findViewById<View>(R.id.closeBtn).performClick()
        advance()
        assertEquals(1, shown().first)
        assertEquals(title(1, 1), heading())
        assertTrue(shown().third.any { it.startsWith("அந்தக் ") })
        screenshot(reader, "reader-1006")

        next()
        assertEquals(2, shown().first)
        // A move of only 30 px counts as a tap, and a tap on the left half goes back one page,
        // from 2 to 1.
        swipe(60f, 90f) // a short move on the left half
        assertEquals(1, shown().first)
        // The same short move on the right half goes forward again.
        swipe(250f, 220f) // on the right half
        assertEquals(2, shown().first)
        val bar = reader.findViewById<View>(R.id.book_reader_menu_bar)
        // A tap at the centre does not turn pages: the first leaves the menu bar at translationY
        // 0, and the second slides it up above the screen.
        swipe(160f, 160f)
        assertEquals(0f, bar.translationY)
        swipe(160f, 160f)
        assertTrue(bar.translationY < 0)
    }

    @Test
    fun job12_downloadedBookIsReadFromItsFolder() {
        // Puts the stub book where a downloaded book is read from, in a folder named by its id
        // under filesDir; the source path is relative to the project root.
        File("stubs/server/content/books/store/tamil/1007").copyRecursively(File(app.filesDir, "1007"))
        open(at(1007, 2, 1).putExtra("BackgroundId", 0))
        assertEquals(title(2, 1, 1007), heading())
        screenshot(reader, "reader-1007")
    }

    @Test
    fun job13_drawerListsSectionsAndOpensAChapter() {
        open()
        reader.findViewById<View>(R.id.book_reader_menu_nav_drawer).performClick()
        advance()
        // The screenshot is taken while the drawer is still sliding, so the extra 300 ms after it
        // is needed before isDrawerOpen holds.
        screenshot(reader, "reader-drawer") // the drawer slides as it is drawn
        advance(300)
        val drawer = reader.findViewById<DrawerLayout>(R.id.drawerLayout)
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        val list = reader.findViewById<ExpandableListView>(R.id.book_reader_nav_drawer_list)
        // A lambda rather than a value, because the list recreates its child rows after each
        // expand or click.
        val rows = { (0 until list.childCount).mapNotNull { list.getChildAt(it) as? TextView } }
        // The first group starts expanded: its header row is followed by its two chapter titles.
        assertEquals(listOf(app.loadBookMeta(PackagedBookId).sections[0].title, title(1, 1), title(1, 2)),
            rows().take(3).map { it.text.toString() })

        list.expandGroup(1)
        // Packed position (group 1, child 1) is converted to a flat list position, which picks
        // section 2, chapter 2 once group 1 is expanded.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0)
        advance()
        screenshot(reader, "reader-drawer-chapter")
        advance(300)
        assertEquals(title(2, 2), heading())
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))
        // The opened chapter's row is drawn in colorPrimary.
        assertEquals(reader.getColor(R.color.colorPrimary), rows().first { it.text == title(2, 2) }.currentTextColor)
    }

    @Test
    fun job13_drawerItemsOpenTheirScreensDialogsAndDownloads() {
        val viewer = ComponentName("store.viewer", "Viewer")
        // Registers a placeholder activity for VIEW intents with market and https data, so that
        // those intents resolve in the test.
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market"); addDataScheme("https")
        })
        // Starts with font size 4 and background 2, so the reset below can be seen to change them.
        open(at(PackagedBookId, 2, 1).putExtra("FontSize", 4).putExtra("BackgroundId", 2))

        // Help shows a dialog and starts no activity, so tap returns null.
        assertTrue(tap(R.id.navMenuHelp) == null && dialog() is HelpUsDialog)
        assertEquals(BookmarkActivity::class.java.name, tap(R.id.navMenuBookmark)!!.component!!.className)
        assertEquals(LaunchActivity::class.java.name, tap(R.id.navMenuHome)!!.component!!.className)
        assertEquals("market://details?id=${app.packageName}", tap(R.id.navMenuRating)!!.dataString)
        assertEquals("mailto:feedback%40reader.example", tap(R.id.navMenuMail)!!.dataString)
        assertEquals("https://www.facebook.com/example.publisher", tap(R.id.navMenuFacebook)!!.dataString)
        assertTrue(tap(R.id.navMenuMoreApps)!!.dataString!!.startsWith("market://search"))

        tap(R.id.navMenuReset)
        dialog().findViewById<Button>(R.id.btn_dialog_ok).performClick()
        advance(300)
        // Confirming the reset restarts the reader at the same section 2, chapter 1, with size 4
        // going to 2, face 0 and background 2 going to 1.
        assertEquals(listOf(2, 1, 2, 0, 1), shadowOf(reader).nextStartedActivity
            .ints("SectionId", "ChapterId", "FontSize", "FontFace", "BackgroundId"))

        tap(R.id.navMenuDownloadFonts)
        assertTrue(waitUntil { File(app.filesDir, "fonts/lohit_tamil.ttf").isFile })
        tap(R.id.navMenuDownloadThemes)
        // Downloading the themes writes one bg_<name>.png for each of the four names.
        assertTrue(waitUntil { listOf("dark_grey", "lite_grey", "green", "sepia").all { File(app.filesDir, "bg_$it.png").isFile } })
    }

    @Test
    fun job14_settingsChangeSizeFaceAndBackgroundAndOpeningThemChangesNothing() {
        open(at(PackagedBookId, 1, 1).putExtra("BackgroundId", 0))
        next(); next()
        // Page count at the default size, to compare after the font grows.
        val pages = shown().second
        tap(R.id.book_reader_menu_tools)
        val settings = dialog() as ReadSettingsDialog
        advance()
        // Only opening the settings dialog must not move the reader off page 3.
        assertEquals(3, shown().first)

        settings.findViewById<Spinner>(R.id.spinnerFontSize).setSelection(4)
        advance()
        // A new font size reflows the chapter from page 1, and the larger text needs more pages
        // than before.
        assertEquals(1, shown().first)
        assertTrue(shown().second > pages)
        settings.findViewById<Spinner>(R.id.spinnerFontFace).setSelection(1)
        settings.findViewById<Spinner>(R.id.spinnerMode).setSelection(2)
        advance()
        val root = reader.findViewById<View>(R.id.book_reader_page_root_layout)
        // Mode 2 gives the root a plain colour, and face 1 with size 4 gives text larger than 30
        // px in a darker tint.
        assertEquals(Color.argb(255, 233, 216, 188), (root.background as ColorDrawable).color)
        screenshot(reader, "reader-sepia-xlarge")
        val drawn = paper().field<PageVO>("currentPage").graphicElements.filterIsInstance<TextElement>()
        assertTrue(drawn.any { it.color == Color.argb(255, 89, 65, 43) && it.textSize > 30f })

        // Mode 5's image is fetched first, so the test waits for both the file and the bitmap
        // background.
        settings.findViewById<Spinner>(R.id.spinnerMode).setSelection(5) // its image is fetched first
        assertTrue(waitUntil { File(app.filesDir, "bg_green.png").isFile && root.background is BitmapDrawable })
        screenshot(reader, "reader-green")
        controller.pause()
        // Pausing saves the three chosen indexes under their LastRead keys.
        assertEquals(listOf(4, 1, 5), listOf("LastReadFontSize", "LastReadFontFace", "LastReadBackground").map { prefs().getInt(it, -1) })
    }

    @Test
    fun job14_brightnessAndRotation() {
        open()
        tap(R.id.book_reader_menu_tools)
        val bar = dialog().findViewById<SeekBar>(R.id.seekbarBrightness)
        val time = SystemClock.uptimeMillis()
        // A drag to 60 % of the bar's width, with DOWN, MOVE and UP spread over 400 ms.
        for ((action, after) in listOf(MotionEvent.ACTION_DOWN to 0, MotionEvent.ACTION_MOVE to 300, MotionEvent.ACTION_UP to 400))
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + after, action, bar.width * 0.6f, bar.height / 2f, 0))
        assertTrue(bar.progress > 0)
        // Window brightness is the bar's progress scaled to 0..1 by dividing by 255.
        assertEquals(bar.progress / 255f, reader.window.attributes.screenBrightness)
        dialog().dismiss()

        tap(R.id.book_reader_menu_rotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        // Changing the qualifiers and then passing the new configuration simulates the device
        // actually rotating after the request.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(reader.resources.configuration)
        advance()
        // the reader lays itself out again in place, and stays in landscape
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        assertEquals(title(1, 1), heading())
    }

    @Test
    fun job15_bookmarkedPageIsListedThenOpenedOrDeleted() {
        open()
        next()
        tap(R.id.book_reader_menu_bookmark)
        // A separate BookmarkActivity, built without an intent, reads the bookmark saved by the
        // reader above.
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        advance()
        val rows = screen.findViewById<RecyclerView>(R.id.bookmarks_list_view)
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals(title(1, 1), rows.getChildAt(0).findViewById<TextView>(R.id.fragment_reader_chapter_title).text)

        rows.getChildAt(0).performClick()
        dialog().findViewById<Button>(R.id.btn_dialog_ok).performClick() // Open
        // The bookmark was made after one swipe, so it holds page id 1, the second page.
        assertEquals(listOf(PackagedBookId, 1, 1, 1),
            shadowOf(screen).nextStartedActivity.ints("BookId", "SectionId", "ChapterId", "PageId"))
        rows.getChildAt(0).performClick()
        // In this dialog the cancel button deletes the bookmark and ok opens it.
        dialog().findViewById<Button>(R.id.btn_dialog_cancel).performClick() // Delete
        advance(300)
        assertEquals(0, rows.adapter!!.itemCount)
        // When the last bookmark is gone, the list's empty text is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bookmarks_not_available_text).visibility)
    }

    @Test
    fun deletingOneOfIdenticalBookmarksKeepsTheOthersAndTheScreenIsRecreated() {
        open()
        tap(R.id.book_reader_menu_bookmark)
        val entry = prefs().getString("PrefReaderBookmarks", "")
        // Stores three identical copies joined by "~~", the form the bookmark list is read from
        // here.
        prefs().edit().putString("PrefReaderBookmarks", "$entry~~$entry~~$entry").commit()
        val screen = Robolectric.buildActivity(BookmarkActivity::class.java).setup()
        advance()
        val rows = { screen.get().findViewById<RecyclerView>(R.id.bookmarks_list_view) }
        assertEquals(3, rows().adapter!!.itemCount)
        // Deleting the middle one of three identical rows must remove only that one.
        rows().getChildAt(1).performClick()
        dialog().findViewById<Button>(R.id.btn_dialog_cancel).performClick() // Delete
        advance(300)
        assertEquals(2, rows().adapter!!.itemCount)
        // Recreating the activity reloads from preferences, so a count of 2 shows the deletion was
        // saved and not only shown.
        screen.recreate()
        advance()
        assertEquals(2, rows().adapter!!.itemCount)
    }

    @Test
    fun job16_drawerSearchListsMatchingChaptersAndOpensOne() {
        open()
        tap(R.id.navMenuSearch)
        val search = dialog() as SearchDialog
        search.findViewById<EditText>(R.id.searchEditText).setText("பேருந்து")
        search.findViewById<Button>(R.id.okDialogBtn).performClick()
        // The search dialog makes the reader start BookSearchActivity; that intent is used to
        // build the results screen.
        val results = Robolectric.buildActivity(BookSearchActivity::class.java, shadowOf(reader).nextStartedActivity).setup().get()
        advance()
        val list = results.findViewById<ListView>(R.id.book_search_list)
        assertEquals(1, list.adapter.count)
        assertEquals(title(2, 1), list.getChildAt(0).findViewById<TextView>(R.id.fragment_chapter_title).text)

        list.performItemClick(list.getChildAt(0), 0, 0)
        // The chosen result's intent is opened as a new reader, and the controller is replaced.
        open(shadowOf(results).nextStartedActivity)
        assertEquals(title(2, 1), heading())
    }

    @Test
    fun searchResultsBackArrowClosesTheScreen() {
        val results = Robolectric.buildActivity(BookSearchActivity::class.java,
            Intent().putExtra("BOOK_ID", PackagedBookId).putExtra("KEYWORD", "தாத்தா")).setup().get()
        val toolbar = results.findViewById<Toolbar>(R.id.book_search_toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        assertTrue(results.isFinishing)
    }

    @Test
    fun job17_lastReadPageIsSavedOnPauseAndBackAndReopened() {
        open(at(PackagedBookId, 2, 1))
        next(); next()
        controller.pause()
        // Pages shown as 3 are saved as id 2, since saved ids count from 0.
        assertEquals(listOf(2, 1, 2), listOf("LastReadSectionId", "LastReadChapterId", "LastReadPageId").map { prefs().getInt(it, -1) })
        controller.resume()
        next()
        reader.onBackPressed()
        // One more swipe and then back saves page 4 as id 3.
        assertEquals(3, prefs().getInt("LastReadPageId", -1))

        open()
        // Opening with no intent resumes at the saved place, shown as page 4.
        assertEquals(4, shown().first)
        assertEquals(listOf(2, 1, 3), tap(R.id.navMenuLastRead)!!.ints("SectionId", "ChapterId", "PageId"))
    }

    @Test
    fun savedLandscapeIsKeptWhenTheIntentNamesNoOrientation() {
        // Only the saved flag asks for landscape; the intent names no orientation.
        prefs().edit().putBoolean("LastReadOrientation", true).commit()
        open(at(PackagedBookId, 1, 1))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.requestedOrientation)
        controller.pause()
        assertTrue(prefs().getBoolean("LastReadOrientation", false))
    }

    @Test
    fun pagesTurnAcrossChapterAndSectionEndsAndStopAtTheBookEnds() {
        open(at(PackagedBookId, 1, 2))
        // Going back from the first page of chapter 1.2 lands on the last page of chapter 1.1,
        // where number equals count.
        previous() // back into chapter 1, on its last page
        assertEquals(title(1, 1), heading())
        assertEquals(shown().second, shown().first)
        next()
        assertEquals(listOf(1, title(1, 2)), listOf(shown().first, heading()))
        toLastPage()
        // Past the last page of the last chapter in section 1, the reader continues at page 1 of
        // section 2, chapter 1.
        next() // into the next section
        assertEquals(listOf(1, title(2, 1)), listOf(shown().first, heading()))
        previous()
        assertEquals(title(1, 2), heading())
        assertEquals(shown().second, shown().first)

        open(at(PackagedBookId, 1, 1))
        previous()
        // At the first page of the book, going back stays put and only shows a toast.
        assertEquals("You are at beginning of the book", ShadowToast.getTextOfLatestToast())
        open(at(PackagedBookId, 2, 2))
        toLastPage()
        next()
        assertEquals("You are at end of the book", ShadowToast.getTextOfLatestToast())
        // At the book's end the reader stays on chapter 2.2.
        assertEquals(title(2, 2), heading())
    }

    @Test
    fun bookmarkRecordKeepsThePageAndTheWordsOfItsExcerpt() {
        open(at(PackagedBookId, 2, 1, 1))
        tap(R.id.book_reader_menu_bookmark)
        val record = app.readerBookMarks.single()
        // The record keeps the zero-based page id 1 that was passed to at.
        assertEquals(listOf(PackagedBookId, 2, 1, 1), listOf(record.bookId, record.sectionId, record.chapterId, record.pageId))
        assertEquals(title(2, 1), record.chapterTitle)
        // every word of the excerpt (the last may be cut) is a word of the page: lines are not run together
        val words = shown().third.flatMap { it.split(" ") }.toSet()
        // Empty pieces left by repeated spaces are dropped, and so is the last word, which may be
        // cut short.
        assertTrue(record.content.split(" ").filter { it.isNotEmpty() }.dropLast(1).all { it in words })
    }

    @Test
    fun searchKeepsTheFirstMatchingLineOfEachChapterAndSkipsTags() {
        fun results(keyword: String) = Robolectric.buildActivity(BookSearchActivity::class.java,
            Intent().putExtra("BOOK_ID", PackagedBookId).putExtra("KEYWORD", keyword)).setup().get().also { advance() }

        val list = results("தாத்தா").findViewById<ListView>(R.id.book_search_list)
        // Four chapters match, one row each, and row 1 shows chapter 1.2's first matching line.
        assertEquals(4, list.adapter.count)
        val row = list.getChildAt(1)
        assertEquals(title(1, 2), row.findViewById<TextView>(R.id.fragment_chapter_title).text)
        assertTrue(row.findViewById<TextView>(R.id.fragment_book_content).text.startsWith("தாத்தா அவனைத் தேடிக்கொண்டு"))

        // a word found only in a chapter's description tag
        val none = results("கற்றுக்கொள்கிறான்")
        assertEquals(0, none.findViewById<ListView>(R.id.book_search_list).adapter.count)
        assertEquals("No results found!..", none.findViewById<TextView>(R.id.book_search_not_available_text).text)
    }
}
