/*
 * End-to-end Robolectric tests of the home screen and the screens it starts: the shelf and store
 * tabs, store-version updates, book taps, preview download, search, promotions, the options menu,
 * exit, the rating prompt, ads and offline tabs. setUp starts StandInServer, clears test purchases
 * and registers a viewer for market and https links, so that link intents can be started. Each
 * test then launches LaunchActivity with a chosen saved store version and waits with settle. The
 * helpers find ViewPager2 page fragments by tag, read row titles from each page's RecyclerView,
 * and collect only the dialogs still showing. started() drains started intents, so each call
 * returns only what was opened since the previous call.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.CustomDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.ExitDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.HelpUsDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.LoadingDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.MessageDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.RateNowDialog
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.fragments.CategoryFragment
import com.sylanix.apps.tamil.kalki.ponniyin.services.AudioBookMediaPlayerService
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import standin.StandInServer

/**
 * Native graphics and a 1400dp-tall screen give the RecyclerViews room to lay out their rows.
 * Because childCount counts only laid-out children, the row lists read below contain every item.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
class HomeStoreJobsTest {
    private val app = RuntimeEnvironment.getApplication() as ReaderApplication
    private val b1006 = "ஆற்றங்கரை நினைவுகள்"
    private val b1007 = "மலையின் மடியில்"
    private val b1008 = "கடலோரக் காற்று"
    /**
     * The downloaded store file. If it does not exist, no newer store was saved.
     */
    private val store = File(app.filesDir, "store_tamil.json")

    @Before
    fun setUp() {
        StandInServer.start()
        // Without this, purchases added in an earlier test would be restored on launch and the ads
        // would be removed.
        BillingClient.testPurchases.clear()
        // market:// and https:// links have an app to open them, as on a phone
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market"); addDataScheme("https")
        })
    }

    /** Opens the home screen; storeVersion 11 is the stand-in's, so no update is offered. */
    private fun launch(storeVersion: Int = 11, intent: Intent = Intent()): ActivityController<LaunchActivity> {
        app.setStoreVersionNo(storeVersion)
        // settle(1500) gives the store-version request and the tab loading time to finish before
        // the test looks at the screen.
        return Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().also { settle(1500) }
    }

    /**
     * Waits for the new-store dialog and taps maybeDialogBtn, which these tests use as the way to
     * accept the update.
     */
    private fun acceptStoreUpdate() {
        assertTrue(waitUntil { dialogs<CustomDialog>().isNotEmpty() })
        dialogs<CustomDialog>().last().click(R.id.maybeDialogBtn)
    }

    /**
     * getShownDialogs also keeps dialogs that have been dismissed, so only the ones still showing
     * are returned.
     */
    private inline fun <reified T : Dialog> dialogs() = ShadowDialog.getShownDialogs().filterIsInstance<T>().filter { it.isShowing }

    private fun page(a: LaunchActivity, tab: Int): View {
        // FragmentStateAdapter tags each page fragment "f" plus its item id, which by default is
        // the position. A page's fragment exists only after the page has been shown, so the page
        // is selected without animation and left to settle before the lookup.
        a.findViewById<ViewPager2>(R.id.book_launch_viewpager).setCurrentItem(tab, false)
        settle(500)
        return a.supportFragmentManager.findFragmentByTag("f$tab")!!.requireView()
    }

    private fun list(a: LaunchActivity, tab: Int) = page(a, tab).findViewById<RecyclerView>(R.id.articles_home_list)
        .also { l -> waitUntil { l.childCount > 0 } }

    /**
     * Reads the text of the view with the given id in each laid-out row. Rows that do not have
     * that view are skipped.
     */
    private fun rows(a: LaunchActivity, tab: Int, id: Int = R.id.fragment_section_title) =
        list(a, tab).let { l -> (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<TextView>(id)?.text?.toString() } }

    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // When on is false, no transport is added, so the active network has no transport at all.
        // The tests use this state as offline.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * nextStartedActivity removes each intent it returns, so the sequence stops at null and a
     * later call sees only newer starts.
     */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.toList()

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { settle(300) }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Title text of the most recent MessageDialog that is still showing.
     */
    private fun message() = dialogs<MessageDialog>().last().findViewById<TextView>(R.id.titleTxt).text.toString()

    @Test
    fun startShowsShelfCategoriesArticlesAndOtherAppsAndKeepsThemOnRecreation() {
        val c = launch()
        val a = c.get()
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // Five tabs, in this order: shelf, novels, audio books, articles and other apps.
        assertEquals(listOf("தங்கள் லைப்ரரி", "புதினங்கள்", "ஒலிப் புத்தகங்கள்", "கட்டுரைகள்", "எமது பிற செயலிகள்"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The shelf holds only the audio book 1006. The novels tab lists 1006 and 1007.
        assertEquals(listOf(b1006), rows(a, 0))
        assertEquals(listOf(b1006, b1007), rows(a, 1))
        // The articles page has its own inner TabLayout with seven tabs.
        assertEquals(7, page(a, 3).findViewById<TabLayout>(R.id.article_home_tab_layout).tabCount)
        assertEquals(listOf("சமையல் குறிப்புகள்", "கோலங்கள்", "திருக்குறள்"), rows(a, 4, R.id.fragment_promo_app_title))
        // pages the system restores after a configuration change keep their own category
        c.recreate()
        settle(1500)
        assertEquals(listOf(b1006, b1007), rows(c.get(), 1))
    }

    @Test
    fun newerStoreIsSavedThenAfterOkTabsShowTheNewBookAndTheShortcutOpensOnce() {
        // Version 10 is lower than the server's 11, so the newer store is fetched. The book_marks
        // extra also asks for the bookmarks screen.
        val a = launch(storeVersion = 10, intent = Intent().putExtra("book_marks", "1")).get()
        assertTrue(waitUntil { store.exists() && dialogs<CustomDialog>().isNotEmpty() })
        assertEquals(11, JSONObject(store.readText()).getInt("version"))
        assertEquals(11, app.getStoreVersionNo())
        // The new store file is already saved, but the tabs keep showing the old store until the
        // user accepts the update.
        assertFalse(b1008 in rows(a, 1))
        acceptStoreUpdate()
        assertEquals(listOf(b1006, b1007, b1008), rows(a, 1))
        // Bookmarks open exactly once: accepting the store update does not start the shortcut
        // again.
        assertEquals(listOf(".BookmarkActivity"), started(a).map { it.component!!.shortClassName })
    }

    @Test
    fun equalOlderUnreadableOrFailedStoreVersionChangesNothing() {
        val a = launch().get()
        // Calls the handler directly with a success flag, a status and a body. An equal version
        // (11), an older version (10) and a non-numeric body are all ignored.
        for (answer in listOf("11", "10", "not a number")) StoreVersionResponseHandler(a)(true, 200, answer)
        StoreVersionResponseHandler(a)(false, 404, null)
        // A failed download of a newer version 12 must neither write the store file nor raise the
        // saved version.
        StoreJsonDownloaded(a, 12)(false, 500, null, null)
        settle(1500)
        assertFalse(store.exists())
        assertEquals(11, app.getStoreVersionNo())
        assertTrue(dialogs<CustomDialog>().isEmpty())
    }

    @Test
    fun tappedAudioBookAsksReadOrListenOtherBooksOpenTheirScreen() {
        val a = launch().get()
        fun tap(tab: Int, row: Int) = list(a, tab).getChildAt(row).performClick().also { settle(300) }
        // Shelf row 0 is the audio book 1006, so tapping it asks whether to read or listen.
        tap(0, 0)
        assertEquals("தேர்வு செய்யவும்", dialogs<CustomDialog>().last().findViewById<TextView>(R.id.titleDialogTxt).text)
        // OK chooses listening (AudioBookMediaPlayerActivity). Cancel, further down, chooses
        // reading (BookReaderActivity). Both get BookId 1006.
        dialogs<CustomDialog>().last().click(R.id.btn_dialog_ok)
        // Row 1 of the novels tab is 1007, which opens its preview.
        tap(1, 1)
        tap(0, 0)
        dialogs<CustomDialog>().last().click(R.id.btn_dialog_cancel)
        val opened = started(a)
        assertEquals(listOf(".AudioBookMediaPlayerActivity", ".BookPreviewActivity", ".BookReaderActivity"),
            opened.map { it.component!!.shortClassName })
        assertEquals(listOf(1006, 1006), listOf(opened[0], opened[2]).map { it.getIntExtra("BookId", 0) })
        // Opening the preview also stores the tapped book in app.bookData.
        assertEquals(b1007, app.bookData!!.title)
        // When offline, choosing to read the audio book shows the "Sorry!" message and starts no
        // screen.
        online(false)
        tap(0, 0)
        dialogs<CustomDialog>().last().click(R.id.btn_dialog_cancel)
        assertEquals("Sorry!", message())
        assertTrue(started(a).isEmpty())
    }

    @Test
    fun previewDownloadsBookOnceToShelfAndOpensReaderOnItsFirstPage() {
        val home = launch(storeVersion = 10)
        acceptStoreUpdate()
        // After the update, row 1 of the audio tab leads, through the chooser's OK, to a single
        // preview of the new book 1008.
        list(home.get(), 2).getChildAt(1).performClick()
        dialogs<CustomDialog>().last().click(R.id.btn_dialog_ok)
        val preview = Robolectric.buildActivity(BookPreviewActivity::class.java, started(home.get()).single()).setup().get()
        assertEquals(b1008, preview.findViewById<TextView>(R.id.book_preview_title_text).text)
        preview.findViewById<Button>(R.id.book_preview_download_btn).performClick()
        // The download runs in the background. The test polls until the message dialog with this
        // completion title is shown.
        assertTrue(waitUntil { dialogs<MessageDialog>().any { it.findViewById<TextView>(R.id.titleTxt).text == "பதிவிறக்கம் முடிந்தது" } })
        assertTrue(File(app.filesDir, "1008/1008.json").isFile)
        // The downloaded book is added to the shelf after the packaged one.
        assertEquals(listOf(1006, 1008), app.getShelfBookIds().toList())
        dialogs<MessageDialog>().last().click(R.id.okBtn)
        val readerIntent = started(preview).single()
        // The reader opens the new book at section 1, chapter 1, page 0.
        assertEquals(listOf(1008, 1, 1, 0), listOf("BookId", "SectionId", "ChapterId", "PageId").map { readerIntent.getIntExtra(it, -1) })
        app.userHasShownGestureHelp()
        val reader = Robolectric.buildActivity(BookReaderActivity::class.java, readerIntent).setup().get()
        assertTrue(waitUntil { reader.window.decorView.shown(R.id.book_reader_page_animator) })
        // Pausing and resuming the home screen reloads the shelf tab, which now lists the new
        // book.
        home.pause().resume()
        assertEquals(listOf(b1006, b1008), rows(home.get(), 0))
    }

    @Test
    fun searchNeedsFourLettersThenListsBooksMatchingTitleDescTagsOrCommentsOnce() {
        val a = launch().get()
        shadowOf(a).clickMenuItem(R.id.action_search)
        val dialog = dialogs<SearchDialog>().single()
        // A three-character word is too short. The dialog stays open and shows the search_not_good
        // text, and no screen is started.
        dialog.findViewById<EditText>(R.id.searchEditText).setText("மலை")
        dialog.click(R.id.okDialogBtn)
        assertTrue(dialog.isShowing)
        assertEquals(a.getString(R.string.search_not_good), dialog.findViewById<TextView>(R.id.titleDialogTxt).text)
        dialog.findViewById<EditText>(R.id.searchEditText).setText("அமைதியை")
        dialog.click(R.id.okDialogBtn)
        // The only screen started is the search results screen. The loop below reuses its intent
        // and replaces only the KEYWORD extra.
        val search = started(a).single()
        fun results(intent: Intent) = Robolectric.buildActivity(StoreSearchActivity::class.java, intent).setup().get()
        fun titles(s: StoreSearchActivity) = s.findViewById<RecyclerView>(R.id.book_store_search_list)
            .let { l -> (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.fragment_section_title).text.toString() } }
        assertEquals(listOf(b1007), titles(results(search)))
        // title, description, tags; the audio book sits in three categories and is listed once
        for ((word, book) in listOf("மலையின்" to b1007, "கிராமத்தில்" to b1006, "ஒலிப் புத்தகம்" to b1006))
            assertEquals(listOf(book), titles(results(Intent(search).putExtra("KEYWORD", word))))
        val none = results(Intent(search).putExtra("KEYWORD", "இல்லாதசொல்"))
        // When nothing matches, the not-available text is shown and the list stays empty.
        assertTrue(none.window.decorView.shown(R.id.book_store_search_not_available_text))
        assertTrue(titles(none).isEmpty())
    }

    @Test
    fun otherAppsTabAndPromotionalScreenListAppsAndOpenTheStore() {
        val a = launch().get()
        // Row 1 of the other-apps tab opens that app's market page.
        list(a, 4).getChildAt(1).performClick()
        settle(800)
        assertEquals("market://details?id=com.example.tamil.samayal", started(a).single().dataString)
        val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup().get()
        val listView = promo.findViewById<ListView>(R.id.list_promotional)
        // The promotional list loads asynchronously. The test waits until all five entries are in
        // the adapter.
        assertTrue(waitUntil { listView.adapter?.count == 5 })
        listView.performItemClick(null, 3, 3)
        assertEquals("market://details?id=com.example.tamil.kolam", started(promo).single().dataString)
    }

    @Test
    fun promotionalScreenLeftWhileLoadingShowsItsListOnReturn() {
        val promo = Robolectric.buildActivity(PromotionalActivity::class.java).setup()
        // The screen is paused while the list is still loading and resumed only after the load has
        // had time to finish. The list must still fill, and no loading dialog may be left showing.
        promo.pause()
        settle(2000)
        promo.resume()
        val listView = promo.get().findViewById<ListView>(R.id.list_promotional)
        assertTrue(waitUntil { listView.adapter?.count == 5 })
        assertTrue(dialogs<LoadingDialog>().isEmpty())
    }

    @Test
    fun backArrowsCloseThePreviewStoreSearchAndBookmarks() {
        // The preview screen reads its book from app.bookData, so a book is set before that screen
        // is built.
        app.bookData = BookData(id = 1007)
        for ((screen, toolbarId) in listOf(Robolectric.buildActivity(BookPreviewActivity::class.java) to R.id.book_preview_toolbar,
                Robolectric.buildActivity(StoreSearchActivity::class.java, Intent().putExtra("KEYWORD", "kalki")) to R.id.book_store_search_toolbar,
                Robolectric.buildActivity(BookmarkActivity::class.java) to R.id.bookmarks_toolbar)) {
            val toolbar = screen.setup().get().findViewById<Toolbar>(toolbarId)
            (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
            assertTrue(screen.get().isFinishing)
        }
    }

    @Test
    fun optionsMenuItemsOpenTheirScreensAndSayWhenNothingWasReadOrHeard() {
        val a = launch().get()
        // Clicks a menu item, lets the UI settle, and returns the screens it started.
        fun open(item: Int) = shadowOf(a).clickMenuItem(item).let { settle(200); started(a) }
        assertEquals(".BookmarkActivity", open(R.id.action_bookmark).single().component!!.shortClassName)
        assertEquals("arun.dev@mail.example", open(R.id.action_mail).single().data!!.schemeSpecificPart)
        assertEquals("market://details?id=${a.packageName}", open(R.id.action_rate_app).single().dataString)
        assertEquals("market://search?q=pub:Example_Publisher", open(R.id.action_more_apps).single().dataString)
        assertEquals("https://www.facebook.com/example.publisher", open(R.id.action_facebook).single().dataString)
        // Help opens a dialog instead of a screen. The dialog's mail button then starts an
        // ACTION_SENDTO intent.
        assertTrue(open(R.id.action_help).isEmpty())
        dialogs<HelpUsDialog>().single().click(R.id.mailNowDialogBtn)
        assertEquals(Intent.ACTION_SENDTO, started(a).single().action)
        // With nothing read or heard yet, these items show a message instead of opening a screen.
        assertTrue(open(R.id.action_last_read).isEmpty())
        assertEquals("No last read page", message())
        assertTrue(open(R.id.action_last_heard).isEmpty())
        assertEquals("ஆடியோ", message())
        // Once a last-read book and chapter are saved, the same menu item opens the reader at
        // them.
        app.getSharedPreferences(AppPref, 0).edit().putInt(PrefLastReadBookId, 1007).putInt(PrefLastReadChapterId, 2).commit()
        val reader = open(R.id.action_last_read).single()
        assertEquals(listOf(1007, 2), listOf(reader.getIntExtra("BookId", 0), reader.getIntExtra("ChapterId", 0)))
    }

    @Test
    fun backAsksWithNativeAdAndConfirmingFinishesAndStopsAudio() {
        val a = launch().get()
        a.onBackPressed()
        val exit = dialogs<ExitDialog>().single()
        // The exit dialog shows its ad container. The activity keeps running until the exit is
        // confirmed.
        assertTrue(exit.window!!.decorView.shown(R.id.exitDialogAdContainer))
        assertFalse(a.isFinishing)
        exit.click(R.id.exitDialogYesBtn)
        assertTrue(a.isFinishing)
        // Confirming the exit also stops the audio book service.
        assertEquals(AudioBookMediaPlayerService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
    }

    private fun openForPrompt(): Pair<LaunchActivity, RateNowDialog?> {
        // Clears the record of dialogs so that only this launch's rating prompt can be found.
        ShadowDialog.reset()
        // Passing the saved version keeps the store version unchanged, so each launch counts as
        // another open of the same version.
        val a = launch(storeVersion = app.getStoreVersionNo()).get()
        return a to dialogs<RateNowDialog>().singleOrNull()
    }

    @Test
    fun ratingPromptComesOnThirdOpenOfAVersionAndRateLaterNeverAreKept() {
        assertNull(openForPrompt().second)
        // the first open also takes the store update, which is not another open
        acceptStoreUpdate()
        assertNull(openForPrompt().second)
        openForPrompt().second!!.click(R.id.rateLaterDialogBtn)
        // After "later", the count starts again: the next two checks are false and the third is
        // true.
        assertEquals(listOf(false, false, true), List(3) { app.canRatingNowShown() })
        // Two more checks move the count on, so the launch below prompts again.
        repeat(2) { app.canRatingNowShown() }
        val (a, rate) = openForPrompt()
        rate!!.click(R.id.rateNowDialogBtn)
        assertEquals("market://details?id=${app.packageName}", started(a).single().dataString)
        // After the user rates, every check is false.
        assertEquals(listOf(false, false, false), List(3) { app.canRatingNowShown() })
        // Clearing the rated flag and setting the open count to 2 makes the next launch the third
        // open, so the prompt returns. Choosing "not rating" then turns it off for good.
        app.getSharedPreferences(AppPref, 0).edit().putBoolean(PrefRateUsHasUserRated, false).putInt(PrefRateUsTotalTimesOpened, 2).commit()
        openForPrompt().second!!.click(R.id.notRatingDialogBtn)
        assertEquals(listOf(false, false, false), List(3) { app.canRatingNowShown() })
    }

    @Test
    fun bannerAndInterstitialOnEveryFourthReturnUntilARestoredPurchaseRemovesAds() {
        val a = launch().get()
        assertTrue(a.findViewById<LinearLayout>(R.id.book_launch_ad_banner).getChildAt(0) is AdView)
        val page = a.supportFragmentManager.findFragmentByTag("f0") as CategoryFragment
        // Each iteration opens an article for a result and returns RESULT_OK. The loading layout,
        // which stands for the interstitial, is read right after each return, before settle. The
        // test expects it on the 1st and 5th returns.
        val adShown = (1..5).map {
            page.articleClicked(1, "", ArticleType.Type1)
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            a.window.decorView.shown(R.id.launch_loading_layout).also { settle(200) }
        }
        assertEquals(listOf(true, false, false, false, true), adShown)
        // After the last settle the loading layout is hidden again.
        assertFalse(a.window.decorView.shown(R.id.launch_loading_layout))
        assertFalse(app.adsRemoved)

        // With a test purchase for the in-app product id, the next launch restores it. Ads are
        // then removed, the banner is hidden, and back exits without showing the exit dialog.
        BillingClient.addTestPurchase(a.getString(R.string.iapp_id))
        val restored = launch().get()
        assertTrue(app.adsRemoved)
        assertFalse(restored.window.decorView.shown(R.id.book_launch_ad_banner))
        restored.onBackPressed()
        assertTrue(restored.isFinishing)
        assertTrue(dialogs<ExitDialog>().isEmpty())
    }

    @Test
    fun offlineTabsShowCheckConnectionAndRefreshReloadsTheSameTab() {
        online(false)
        val a = launch().get()
        // Both network-backed tabs, articles (3) and other apps (4), show the check-connection
        // layout and a refresh button while offline.
        for (tab in 3..4) with(page(a, tab)) {
            assertTrue(shown(R.id.fragment_category_check_connection_layout) && shown(R.id.fragment_category_refresh_btn))
        }
        online(true)
        // After going back online, refresh reloads the content but keeps the pager on tab 4.
        page(a, 4).findViewById<View>(R.id.fragment_category_refresh_btn).performClick()
        settle(500)
        assertEquals(4, a.findViewById<ViewPager2>(R.id.book_launch_viewpager).currentItem)
        assertEquals(3, rows(a, 4, R.id.fragment_promo_app_title).size)
    }
}
