/*
 * Robolectric tests that drive the articles screens: LaunchActivity's articles category with its
 * seven tabs, ArticlesListActivity and ArticleViewActivity. StandInServer is started before each
 * test. Expected titles, names and orders are read from stubs/server/articles.json through the
 * helpers at the top, with articles sorted newest first by createdAt. Asynchronous answers are
 * awaited with waitUntil, eventually and settle, and the views' visible texts, icons and started
 * intents are compared with those expectations. Shared preferences and ReaderApplication state are
 * read and reset directly, and some tests pause activities to check that answers arriving while
 * paused still appear.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticlesHomeAdapter
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.StandInServer

/** The articles category (jobs 23-26) against the stand-in article service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ArticlesJobsTest {
    /**
     * Cast to ReaderApplication so tests can read and clear its preferences, favourites and player
     * state directly.
     */
    private val app = RuntimeEnvironment.getApplication() as ReaderApplication
    /**
     * The path is relative to the working directory, so the tests must run where stubs/ can be
     * found.
     */
    private val data = JSONObject(File("stubs/server/articles.json").readText())
    /**
     * Turns the JSON array under key into a List of its objects. JSONArray is not Iterable, hence
     * the index range.
     */
    private fun objects(key: String) = data.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * Sorts the createdAt strings, so the order is lexical and follows date order only for a
     * fixed-width format.
     */
    private val newest = objects("articles").sortedByDescending { it.getString("createdAt") }
    /**
     * first throws when no article has that id, which fails the test at once.
     */
    private fun article(id: Int) = newest.first { it.getInt("id") == id }
    private fun title(id: Int) = article(id).getString("title")
    private fun names(key: String) = objects(key).map { it.getString("name") }
    /**
     * With no filter, this gives every title newest first, the order the lists are expected to
     * show.
     */
    private fun titles(test: (JSONObject) -> Boolean = { true }) = newest.filter(test).map { it.getString("title") }

    @Before
    fun setUp() {
        // The tag rows measure the screen through Activity.getDisplay, which needs activity contexts here.
        System.setProperty("robolectric.createActivityContexts", "true")
        // Registers the two audio durations with ShadowMediaPlayer, so preparing those sources
        // reports a length without real files.
        StandInServer.start()
        // Audio 3 lasts 180000 ms (03:00) and audio 9 lasts 240000 ms (04:00). These are the
        // totals and end points the mini player tests read back.
        for ((id, ms) in listOf(3 to 180000, 9 to 240000)) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://audio-cdn.example/audio-book/articles/ta/audio_$id.mp3"), ShadowMediaPlayer.MediaInfo(ms, 0))
    }

    @After
    fun tearDown() {
        // Cleared so the property set in setUp does not carry into other test classes in the same
        // JVM.
        System.clearProperty("robolectric.createActivityContexts")
    }

    /**
     * Walks depth first in child order and collects the text of every visible, non-empty TextView.
     * Children of a group that is not VISIBLE are skipped, so their texts never count.
     */
    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup && v.visibility == View.VISIBLE) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /** Waits (scrolling a list to its end, which pages it) until [actual] gives [expected]. */
    private fun <T> eventually(expected: T, list: RecyclerView? = null, actual: () -> T) {
        // When a list is given, each poll scrolls it to its last item before comparing, which
        // makes the screen ask for its next page. The assert after the wait reports the real
        // values if the wait ran out.
        waitUntil { list?.scrollToPosition(list.adapter!!.itemCount - 1); actual() == expected }
        assertEquals(expected, actual())
    }

    /**
     * Empty until the adapter is an ArticlesHomeAdapter, so waits can poll before the list is set
     * up.
     */
    private fun cards(list: RecyclerView) = (list.adapter as? ArticlesHomeAdapter)?.articles ?: emptyList()
    /**
     * Items are nullable, so a null card yields a null title in the compared list.
     */
    private fun shownTitles(list: RecyclerView) = cards(list).map { it?.title }
    /**
     * Tells which drawable resource an ImageView shows, for checks on icon state.
     */
    private fun resId(v: ImageView) = shadowOf(v.drawable).createdFromResId
    /**
     * Pops the next started intent, so each call consumes one. It returns null when nothing was
     * started.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity
    /**
     * Text of the message view in the most recently shown dialog.
     */
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.messageTxt).text

    /** LaunchActivity on its articles category; [tab] turns the inner pager and returns that tab. */
    private fun articles(): Pair<LaunchActivity, (Int) -> Fragment> {
        // Position 3 of the launch pager is the articles category. ViewPager2's fragment adapter
        // tags its fragments "f" plus the position, hence "f3".
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        activity.findViewById<ViewPager2>(R.id.book_launch_viewpager).setCurrentItem(3, false)
        val category = { activity.supportFragmentManager.findFragmentByTag("f3") }
        // The category counts as ready once its tab layout holds all 7 tabs.
        assertTrue(waitUntil { category()?.view?.findViewById<TabLayout>(R.id.article_home_tab_layout)?.tabCount == 7 })
        // The returned function turns the inner pager without animation and waits for that tab's
        // fragment view. It then settles briefly and returns the fragment, so a tab is created on
        // first use.
        return activity to { i ->
            category()!!.requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager).setCurrentItem(i, false)
            waitUntil { category()!!.childFragmentManager.findFragmentByTag("f$i")?.view != null }
            settle(300)
            category()!!.childFragmentManager.findFragmentByTag("f$i")!!
        }
    }

    private fun homeList(tab: (Int) -> Fragment): RecyclerView {
        // Tab 0 is Home. Its cards appear only after the server answers.
        val list = tab(0).requireView().findViewById<RecyclerView>(R.id.articles_home_list)
        assertTrue(waitUntil { cards(list).isNotEmpty() })
        return list
    }

    /**
     * An Int value goes as an Int extra and anything else as a String. For example, list(6,
     * "CATEGORY_ID", 4) sends Int 4, while list(8, "KEYWORD", "tamilnadu") sends a String.
     */
    private fun list(type: Int, key: String, value: Any) = Robolectric.buildActivity(ArticlesListActivity::class.java,
        Intent(app, ArticlesListActivity::class.java).putExtra("TYPE", type).apply { if (value is Int) putExtra(key, value) else putExtra(key, "$value") }).setup().get()

    private val ArticlesListActivity.rows get() = findViewById<RecyclerView>(R.id.articles_home_list)

    private fun view(id: Int): ArticleViewActivity {
        val activity = Robolectric.buildActivity(ArticleViewActivity::class.java,
            Intent(app, ArticleViewActivity::class.java).putExtra("ARTICLE_ID", id)).setup().get()
        // The article counts as loaded once its root layout has any child.
        assertTrue(waitUntil { activity.findViewById<ViewGroup>(R.id.article_view_root_layout).childCount > 0 })
        return activity
    }

    /**
     * Fires the toolbar item as a tap would, then returns the item so its icon can be checked.
     */
    private fun menu(activity: ArticleViewActivity, item: Int) =
        activity.findViewById<Toolbar>(R.id.view_article_view_tool_bar).menu.also { it.performIdentifierAction(item, 0) }.findItem(item)

    private fun RecyclerView.row(position: Int): View {
        // Scrolls first so the row gets bound. findViewHolderForAdapterPosition gives null for
        // rows that are not laid out, and !! turns that into a failure.
        scrollToPosition(position)
        settle(200)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    // Job 23
    @Test
    fun articlesCategoryShowsItsSevenTabs() {
        // Stores a favourite before launch, with id 5, its title, description "d" and an image
        // path joined by ~~. The Favourites tab must read it back from this string.
        app.getSharedPreferences(AppPref, 0).edit().putString(PrefFavoriteArticles, "5~~${title(5)}~~d~~images/5.png").commit()
        val (activity, tab) = articles()
        val tabs = activity.supportFragmentManager.findFragmentByTag("f3")!!.requireView().findViewById<TabLayout>(R.id.article_home_tab_layout)
        // Tab names and their order are fixed, and indices 0 to 6 are the positions tab() takes
        // below.
        assertEquals(listOf("Home", "Trending", "New", "Favourites", "Categories", "Authors", "Tags"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(title(5), shownTitles(homeList(tab))[0]) // the most viewed leads
        val trending = tab(1).requireView()
        // Trending must show article 5 and the second author somewhere among its texts, in no
        // fixed place.
        eventually(true) { texts(trending).containsAll(listOf(title(5), names("authors")[1])) }
        val new = tab(2).requireView().findViewById<RecyclerView>(R.id.articles_home_list)
        eventually(titles(), new) { shownTitles(new) } // two pages, newest first
        // Favourites shows exactly the stored title and "d", and nothing else.
        assertEquals(listOf(title(5), "d"), texts(tab(3).requireView()))
        val categories = tab(4).requireView().findViewById<RecyclerView>(R.id.fragment_articles_categories_list)
        eventually(5) { categories.adapter?.itemCount }
        val authors = tab(5).requireView()
        eventually(true) { texts(authors).containsAll(names("authors")) }
        val tags = tab(6).requireView()
        // Tags must show every tag name in the file's order, and no other text.
        eventually(names("tags")) { texts(tags) }
    }

    @Test
    fun everyArticlesTabSearchOpensTheKeywordList() {
        val (activity, tab) = articles()
        // Each of the 7 tabs has its own search button. The dialog is looked up fresh each round
        // because every click shows a new one.
        for (i in 0 until 7) {
            tab(i).requireView().findViewById<View>(R.id.fragment_category_article_search_btn).performClick()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.searchEditText).setText("pongal")
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.okDialogBtn).performClick()
            val intent = opened(activity)
            // The message names the tab, so a failure says which tab broke.
            assertEquals("tab $i", ArticlesListActivity::class.java.name, intent.component!!.className)
            assertEquals("pongal", intent.getStringExtra("KEYWORD"))
            // Every search opens the list in Type8 mode with the typed keyword.
            assertEquals(ArticleType.Type8.value, intent.getIntExtra("TYPE", 0))
        }
    }

    // Job 24
    @Test
    fun articleListsPageByKeywordTagCategoryAndAuthor() {
        // TYPE 8 is the keyword search. This keyword is expected to match every article in the
        // file, across two pages.
        val keyword = list(8, "KEYWORD", "tamilnadu").rows
        eventually(titles(), keyword) { shownTitles(keyword) } // 10 + 2
        // TYPE 6 is the tag list, and the tag id is sent under CATEGORY_ID.
        val tag = list(6, "CATEGORY_ID", 4).rows
        eventually(titles { it.getJSONArray("tag_ids").toString().contains("4") }) { shownTitles(tag) }
        // TYPE 7 filters by category_id and TYPE 9 by author_id, each with the id sent as an Int.
        val category = list(7, "CATEGORY_ID", 3).rows
        eventually(titles { it.getInt("category_id") == 3 }) { shownTitles(category) }
        val author = list(9, "AUTHOR_ID", 3).rows
        eventually(titles { it.getInt("author_id") == 3 }) { shownTitles(author) }
        // No message dialog may have appeared while these lists paged.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun listWithNothingFoundSaysSoAndCloses() {
        val activity = list(8, "KEYWORD", "nowhere")
        // The ?. chain yields null until a dialog exists, so polling can start at once.
        eventually("No Articles Found") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.messageTxt)?.text?.toString() }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.okBtn).performClick()
        // Confirming the message finishes the list screen.
        assertTrue(activity.isFinishing)
    }

    // Job 25
    @Test
    fun articleViewShowsTheArticleAndLinksOn() {
        val activity = view(1)
        val shown = texts(activity.findViewById(R.id.article_view_root_layout))
        // Each body block maps to its expected text: sub_title, else para, else img_desc, else the
        // quote wrapped in double quotes.
        val body = article(1).getJSONArray("body").let { b -> (0 until b.length()).map { b.getJSONObject(it) } }
            .map { it.optString("sub_title", null) ?: it.optString("para", null) ?: it.optString("img_desc", null) ?: "\"${it.getString("quote")}\"" }
        // Article 1's tags are expected as the second tag, then the first.
        val tags = listOf(names("tags")[1], names("tags")[0])
        // The expected order is title, the fourth author's name, the date, every body block, then
        // the two tags. That makes 3 + body.size + 2 leading texts, and only that many are
        // compared.
        assertEquals(listOf(title(1), names("authors")[3], "12/01/2024") + body + tags, shown.take(body.size + 5))
        activity.findViewById<TextView>(R.id.view_article_tag1_txt).performClick()
        // The first tag opens the tag list (TYPE 6) for tag id 2, and the author row then opens
        // TYPE 9 for author 4.
        opened(activity).let { assertEquals(2, it.getIntExtra("CATEGORY_ID", 0)); assertEquals(6, it.getIntExtra("TYPE", 0)) }
        activity.findViewById<View>(R.id.view_author_layout).performClick()
        opened(activity).let { assertEquals(4, it.getIntExtra("AUTHOR_ID", 0)); assertEquals(9, it.getIntExtra("TYPE", 0)) }
        activity.findViewById<RecyclerView>(R.id.view_article_view_related_rv).getChildAt(0).performClick()
        // The first related row is the newest other article that is in category 1 or has a 1 or 2
        // in its tag_ids text.
        val related = newest.first { it.getInt("id") != 1 && (it.getInt("category_id") == 1 || it.getJSONArray("tag_ids").toString().contains(Regex("[12]"))) }
        assertEquals(related.getInt("id"), opened(activity).getIntExtra("ARTICLE_ID", 0))
        activity.findViewById<View>(R.id.view_article_view_share_img).performClick()
        // Share wraps the send intent in a chooser, so the link is read from EXTRA_INTENT.
        assertEquals("http://api.example/articles-share/view?id=1",
            opened(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun likeAndDislikeAreExclusiveAndRemembered() {
        val activity = view(2)
        // The shown like count is parsed, so the click's +1 can be checked.
        val likes = activity.findViewById<TextView>(R.id.view_article_view_like_text).text.toString().toInt()
        activity.findViewById<View>(R.id.view_article_view_like_btn).performClick()
        assertEquals("${likes + 1}", activity.findViewById<TextView>(R.id.view_article_view_like_text).text)
        activity.findViewById<View>(R.id.view_article_view_dislike_btn).performClick()
        // Once an article is liked, dislike is refused with this message and the counts stay
        // unchanged.
        assertEquals("You have already liked this article", message())
        settle(1000) // the like reaches the server
        // A fresh screen must show the like as the server and preferences keep it: the count stays
        // + 1, the like icon is selected and dislike is dimmed to 0.5 alpha.
        val again = view(2)
        assertEquals("${likes + 1}", again.findViewById<TextView>(R.id.view_article_view_like_text).text)
        assertEquals(R.drawable.article_like_selected, resId(again.findViewById(R.id.view_article_view_like_btn)))
        assertEquals(0.5f, again.findViewById<View>(R.id.view_article_view_dislike_btn).alpha)
        again.findViewById<View>(R.id.view_article_view_like_btn).performClick()
        // Liking again is refused as well.
        assertEquals("You have already liked this article", message())
    }

    @Test
    fun favouriteIsRecordedListedAfterRestartAndRemoved() {
        val a = article(3)
        // A favourite is kept as id~~title~~short_desc~~image inside one preference string.
        val record = "3~~${a.getString("title")}~~${a.getString("short_desc")}~~${a.getString("image")}"
        fun stored() = app.getSharedPreferences(AppPref, 0).getString(PrefFavoriteArticles, null)
        // Opening article 3 and firing the menu item selects the icon and writes the record.
        assertEquals(R.drawable.favorite_selected, shadowOf(menu(view(3), R.id.menu_article_view_favourites).icon).createdFromResId)
        assertEquals(record, stored())
        app.favoriteArticles.clear() // as after a restart
        // Tab 3, Favourites, must rebuild its rows from the stored string once the in-memory list
        // is empty.
        val favourites = articles().second(3).requireView()
        assertEquals(listOf(a.getString("title"), a.getString("short_desc")), texts(favourites))
        // Firing the item again on a new screen deselects the icon and takes the record out of the
        // string.
        assertEquals(R.drawable.favorite_default, shadowOf(menu(view(3), R.id.menu_article_view_favourites).icon).createdFromResId)
        assertTrue(record !in stored()!!)
    }

    @Test
    fun textSizeStepsByTwoAndWrapsFromFourToMinusFour() {
        val activity = view(4)
        // Divides px by scaledDensity, so sizes compare in sp.
        fun titleSp() = activity.findViewById<TextView>(R.id.view_article_view_title_txt).textSize / activity.resources.displayMetrics.scaledDensity
        val base = titleSp()
        // Each press is expected to set the stored step to 2, then 4, then wrap to -4. The title
        // must differ from its starting size by the same sp each time.
        for (step in listOf(2f, 4f, -4f)) {
            menu(activity, R.id.menu_article_view_text_size)
            assertEquals(step, app.articleViewFontSize)
            assertEquals(base + step, titleSp(), 0.01f)
        }
    }

    // Job 26
    @Test
    fun homeAudioCardPlaysInTheMiniPlayerThenQueuesTheNext() {
        val (_, tab) = articles()
        val list = homeList(tab)
        // Type15 is the audio card. Its play button starts the mini player on the Home tab.
        list.row(cards(list).indexOfFirst { it?.type == ArticleType.Type15 })
            .findViewById<View>(R.id.article_home_media_player_play_button).performClick()
        settle(200)
        val home = tab(0).requireView()
        val player = home.findViewById<View>(R.id.media_player_layout)
        // The player shows the title, elapsed 00:00 and total 03:00, from the registered 180000
        // ms.
        assertEquals(listOf(title(3), "00:00", "03:00"), texts(player))
        assertEquals(3, app.currentMediaPlayerId)
        // Advances 5 s of looper time so playback runs and the position gets saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(app.getLastPlayedTiming(3) >= 4000) // the place to resume from
        val playPause = home.findViewById<ImageView>(R.id.media_player_icon_play_pause)
        // Pause and then play again flip the icon between the play and pause images.
        playPause.performClick()
        assertEquals(R.drawable.ic_media_player_play, resId(playPause))
        playPause.performClick()
        assertEquals(R.drawable.ic_media_player_pause, resId(playPause))
        // 180 s more runs past the end of the 3-minute audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
        // at the end the next audio card is queued and the finished one starts over next time
        assertEquals(0, app.getLastPlayedTiming(3))
        // The queued audio 9 shows its title first and 04:00 last.
        assertEquals(listOf(title(9), "04:00"), texts(player).let { listOf(it[0], it.last()) })
        home.findViewById<View>(R.id.media_player_icon_close).performClick()
        // Closing hides the player and resets the current id to 0.
        assertEquals(View.GONE, player.visibility)
        assertEquals(0, app.currentMediaPlayerId)
    }

    /**
     * Taps the play button of the nth audio card, counted from 0 among the Type15 rows only.
     */
    private fun playAudioCard(list: RecyclerView, n: Int = 0) = list.row(cards(list).indices.filter { cards(list)[it]?.type == ArticleType.Type15 }[n])
        .findViewById<View>(R.id.article_home_media_player_play_button).performClick()

    @Test
    fun homeAudioFocusChangesAfterCloseOrTheEndTouchNoPlayer() {
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE") // released players throw, as on a device
        try {
            val (activity, tab) = articles()
            val list = homeList(tab)
            val home = tab(0).requireView()
            val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
            playAudioCard(list)
            settle(200)
            // Keeps the focus listener from the first play, so callbacks can be sent after that
            // player is gone.
            val focus = audio.lastAudioFocusRequest.listener
            home.findViewById<View>(R.id.media_player_icon_close).performClick()
            // Closing must abandon the same focus request that playing took.
            assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
            // A loss arriving after close must not reach the released player, which throws under
            // EMULATE.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
            playAudioCard(list)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181)) // to its end
            // A duck and then a gain after the end must leave playback stopped, with the play icon
            // showing.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(R.drawable.ic_media_player_play, resId(home.findViewById(R.id.media_player_icon_play_pause)))
        } finally {
            // Cleared in finally, so a failed assert does not leave EMULATE on for later tests.
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior")
        }
    }

    @Test
    fun homeAudioCardTappedWhileAnotherIsPausedPlaysAndLeavingWhilePreparingLetsGo() {
        val (activity, tab) = articles()
        val list = homeList(tab)
        val home = tab(0)
        playAudioCard(list)
        settle(200)
        // Pauses the first audio before the second card is tapped.
        home.requireView().findViewById<View>(R.id.media_player_icon_play_pause).performClick()
        playAudioCard(list, 1)
        settle(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(app.getLastPlayedTiming(9) >= 4000) // it plays, not paused as the other was
        playAudioCard(list) // and the screen goes while this one prepares
        // Removing Home while the third play is still preparing must give up audio focus.
        home.parentFragmentManager.beginTransaction().remove(home).commitNow()
        assertTrue(shadowOf(activity.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest != null)
    }

    @Test
    fun articleTabsRemadeOrAnsweredWhilePausedShowTheirLists() {
        val (_, tab) = articles()
        // Detach and attach rebuild the fragment's view, so its list must be filled again.
        fun remade(f: Fragment): RecyclerView {
            f.parentFragmentManager.beginTransaction().detach(f).commitNow()
            f.parentFragmentManager.beginTransaction().attach(f).commitNow()
            settle(1000)
            return f.requireView().findViewById(R.id.articles_home_list)
        }
        val home = tab(0)
        // Capping Home at STARTED keeps it paused while its rebuilt view waits for the answer.
        home.parentFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow()
        val homeRows = remade(home) // its list is answered while it is paused
        home.parentFragmentManager.beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow()
        val latest = tab(2)
        assertTrue(waitUntil { cards(latest.requireView().findViewById(R.id.articles_home_list)).isNotEmpty() })
        val latestRows = remade(latest)
        // The rebuilt New tab must end with its progress spinner INVISIBLE.
        val spinner = latest.requireView().findViewById<View>(R.id.article_list_progress).visibility
        assertEquals(listOf(true, true, View.INVISIBLE), listOf(cards(homeRows).isNotEmpty(), cards(latestRows).isNotEmpty(), spinner))
    }

    @Test
    fun homeCardsOpenTheirScreens() {
        val (activity, tab) = articles()
        val list = homeList(tab)
        // Taps the first row of that type, or a view inside it, and returns the intent it started.
        fun click(type: ArticleType, view: Int? = null): Intent {
            val row = list.row(cards(list).indexOfFirst { it?.type == type })
            (if (view == null) row else row.findViewById(view)).performClick()
            return opened(activity)
        }
        fun assertList(intent: Intent, key: String, value: Any, type: ArticleType) {
            assertEquals(ArticlesListActivity::class.java.name, intent.component!!.className)
            assertEquals(value, intent.extras!!.get(key))
            assertEquals(type.value, intent.getIntExtra("TYPE", 0))
        }
        // Type3 opens the newest article.
        assertEquals(newest[0].getInt("id"), click(ArticleType.Type3).getIntExtra("ARTICLE_ID", 0))
        // Type8 lists by the first saved search keyword.
        assertList(click(ArticleType.Type8), "KEYWORD", objects("searches")[0].getString("keyword"), ArticleType.Type8)
        assertList(click(ArticleType.Type7), "CATEGORY_ID", 1, ArticleType.Type7)
        assertList(click(ArticleType.Type6), "CATEGORY_ID", 1, ArticleType.Type6)
        // Type13 is tapped on its second category image, which opens category 2.
        assertList(click(ArticleType.Type13, R.id.view_article_category_img_2), "CATEGORY_ID", 2, ArticleType.Type13)
        assertList(click(ArticleType.Type14), "CATEGORY_ID", 5, ArticleType.Type14)
        // Type5 holds the nested horizontal list. Its first child opens the seventh newest article
        // (index 6).
        list.row(cards(list).indexOfFirst { it?.type == ArticleType.Type5 })
            .findViewById<RecyclerView>(R.id.view_type6_recyclerview).getChildAt(0).performClick()
        assertEquals(newest[6].getInt("id"), opened(activity).getIntExtra("ARTICLE_ID", 0))
    }

    @Test
    fun responsesArrivingWhilePausedAreShownOnResume() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        val (activity, _) = articles()
        val category = activity.supportFragmentManager.findFragmentByTag("f3")!!
        // Tab 6 is Tags. It must be resumed before the host pauses, so its request is already in
        // flight.
        category.requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager).setCurrentItem(6, false)
        waitUntil { category.childFragmentManager.findFragmentByTag("f6")?.isResumed == true }
        // Pausing the host before the looper runs makes the Tags answer arrive while paused.
        instrumentation.callActivityOnPause(activity)
        // paused before the looper runs, so each answer arrives while paused
        fun <T : Activity> paused(c: Class<T>, intent: Intent) =
            Robolectric.buildActivity(c, intent.setClass(app, c)).create().start().postCreate(null).resume().pause()
        // Each screen is resumed and paused at once, so its request is answered while paused.
        val list = paused(ArticlesListActivity::class.java, Intent().putExtra("TYPE", 8).putExtra("KEYWORD", "tamilnadu"))
        val view = paused(ArticleViewActivity::class.java, Intent().putExtra("ARTICLE_ID", 1))
        // Lets the three answers arrive while every screen is paused.
        settle(1000)
        instrumentation.callActivityOnResume(activity)
        // visible() attaches the window, so the lists lay out their rows.
        for (c in listOf(list, view)) c.resume().visible()
        val tags = category.childFragmentManager.findFragmentByTag("f6")!!.requireView()
        val root = view.get().findViewById<ViewGroup>(R.id.article_view_root_layout)
        // After resume all three must show their data: every tag name, every keyword result title,
        // and article 1's title as the first text.
        eventually(listOf(names("tags"), titles(), title(1)), list.get().rows) {
            listOf(texts(tags), shownTitles(list.get().rows), texts(root).firstOrNull())
        }
    }

    @Test
    fun favouritesTabEmptiesOnceTheLastIsRemoved() {
        // Favourites article 3 before the category opens, so the tab starts with it.
        menu(view(3), R.id.menu_article_view_favourites)
        val (activity, tab) = articles()
        val favourites = tab(3).requireView()
        assertEquals(title(3), texts(favourites).firstOrNull())
        // Removing the favourite on another screen, then stopping and starting the host, must
        // empty the tab.
        menu(view(3), R.id.menu_article_view_favourites)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnStop(activity); callActivityOnStart(activity) }
        assertEquals(emptyList<String>(), texts(favourites))
    }

    @Test
    fun tappingAroundTheNestedListOpensNothing() {
        val (activity, tab) = articles()
        val list = homeList(tab)
        // Tapping the Type5 row itself, not a child of its nested list, must start no activity.
        list.row(cards(list).indexOfFirst { it?.type == ArticleType.Type5 }).performClick()
        assertEquals(null, opened(activity))
    }
}
