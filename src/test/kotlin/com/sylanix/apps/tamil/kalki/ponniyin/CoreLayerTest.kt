/*
 * Robolectric tests of the reader's core classes, run against the live ReaderApplication. They
 * cover six areas: the bundled section is split into chapter pages; RenderingEngine turns page
 * commands into positioned TextElements; the bundled store JSON is loaded into categories and
 * searched; shelf ids and tilde-separated bookmark records are read back; JSON is posted and its
 * answer parsed; and ZipFileDownloader unpacks a book or reports failure. The network tests call
 * StandInServer.start() first and then block in waitUntil until a callback has set a value.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.robolectric.RuntimeEnvironment
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.data.ReaderBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.ChapterVO
import com.sylanix.apps.tamil.kalki.ponniyin.reader.data.TextElement
import com.sylanix.apps.tamil.kalki.ponniyin.reader.utils.BookParser
import com.sylanix.apps.tamil.kalki.ponniyin.reader.utils.RenderingEngine
import com.sylanix.apps.tamil.kalki.ponniyin.util.ZipFileDownloader
import com.sylanix.apps.tamil.kalki.ponniyin.util.ZipFileDownloaderListener
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CoreLayerTest {

    private val app = RuntimeEnvironment.getApplication() as ReaderApplication

    /**
     * Parses chapter chapterId of section1.bml from the app's assets. The nine float arguments are
     * passed to loadChapter by position, so the page split, and with it the page assertions below,
     * depend on exactly these values.
     */
    private fun loadPackagedChapter(chapterId: Int): ChapterVO {
        val paint = Paint().apply { textSize = 16f }
        return BookParser("section1.bml", "", app.assets)
            .loadChapter(true, chapterId, paint, 300f, 400f, 14f, 22f, 18f, 16f, 6f)
    }

    @Test
    fun packagedSectionIsParsedIntoPagesOfItsChapter() {
        val meta = app.loadBookMeta(PackagedBookId)
        val chapter = loadPackagedChapter(2)

        assertTrue(chapter.pages.size > 1)
        val first = chapter.pages[0].commands
        // Chapter id 2 is compared with index 1 of the first section's chapter list, so chapter
        // ids count from one.
        assertEquals(meta.sections[0].chapters[1], first.first { it.type == CommandType.ChapterTitle }.script)
        // the title belongs to the first page only; every page carries text
        assertTrue(chapter.pages.drop(1).none { page -> page.commands.any { it.type == CommandType.ChapterTitle } })
        assertTrue(chapter.pages.all { page -> page.commands.any { it.type == CommandType.Paragraph } })
        // The first paragraph of chapter 2 must not show up on chapter 1's first page. This shows
        // that loadChapter returns only the text of the requested chapter.
        assertFalse(loadPackagedChapter(1).pages[0].commands.any { it.script == first.first { c -> c.type == CommandType.Paragraph }.script })
    }

    @Test
    fun renderingEngineDrawsPageCommandsAsElementsInItsColours() {
        val page = loadPackagedChapter(1).pages[0]
        // The assertions below expect title elements at 22f and body elements at 16f in BLACK,
        // which are the sizes and colour handed to the engine here.
        val engine = RenderingEngine(Paint(), 6f, 22f, 18f, 16f, 14f, 300f, Color.BLACK, Color.GRAY, 10f, 0f, false)
        engine.drawPage(Canvas(Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888)), page)

        val texts = page.graphicElements.filterIsInstance<TextElement>()
        val title = page.commands.first { it.type == CommandType.ChapterTitle }.script
        assertTrue(texts.any { it.text.trim() == title.trim() && it.textSize == 22f })
        assertTrue(texts.any { it.textSize == 16f && it.color == Color.BLACK })
        // The TextElements are recorded from the top of the page down: each element's pointY is
        // never smaller than that of the element before it.
        assertTrue(texts.zipWithNext().all { (a, b) -> a.pointY <= b.pointY })

        engine.setFontColor(Color.WHITE, Color.LTGRAY)
        // Clearing the list first means the check below sees only the elements from the second
        // drawPage, drawn after the colours were changed.
        page.graphicElements.clear()
        engine.drawPage(Canvas(Bitmap.createBitmap(320, 420, Bitmap.Config.ARGB_8888)), page)
        assertTrue(page.graphicElements.filterIsInstance<TextElement>().none { it.color == Color.BLACK })
    }

    @Test
    fun storeLoadsIntoShelfCategoriesPromotionsAndIsSearched() {
        app.loadStoreJSON(JSONObject(app.assets.open("store_tamil.json").bufferedReader().readText()))
        val categories = app.storeData.categories

        assertEquals("தங்கள் லைப்ரரி", categories.first().title)
        assertEquals("எமது பிற செயலிகள்", categories.last().title)
        // The audio book picked here is also the one the search below expects to find, once and
        // only once.
        val audioBook = categories.flatMap { it.pageData }.filterIsInstance<BookData>().first { it.isAudioBook }
        // an audio book in several categories is listed once
        assertEquals(listOf(audioBook.id), app.searchStore(audioBook.title).map { it.id })
        // A word that matches nothing gives an empty list rather than an error.
        assertEquals(0, app.searchStore("இல்லாதசொல்").size)
    }

    @Test
    fun shelfRecordsAreWrittenAndReadBack() {
        app.addPackagedBookToShelf()
        updateShelf(app, BookData(id = 1007))
        // Shelf ids come back in the order they were added, with the packaged book first.
        assertEquals(listOf(PackagedBookId, 1007), app.getShelfBookIds().toList())

        val record = ReaderBookmarkData()
        // The record has eleven fields separated by tildes. Fields 1, 2, 4 and 6 give the book,
        // section, chapter and page ids (1007, 2, 3, 4), and field 5 gives the chapter title.
        record.setData("1007~2~பகுதி~3~அத்தியாயம்~4~1~2~0~true~வரி")
        assertEquals(listOf(1007, 2, 3, 4), listOf(record.bookId, record.sectionId, record.chapterId, record.pageId))
        assertEquals("அத்தியாயம்", record.chapterTitle)
        // a record whose text holds the separator is ignored whole
        val broken = ReaderBookmarkData()
        // The extra tilde splits the third field in two, so the record has twelve fields and
        // bookId keeps its default of -1.
        broken.setData("1007~2~பகு~தி~3~அத்தியாயம்~4~1~2~0~true~வரி")
        assertEquals(-1, broken.bookId)
    }

    @Test
    fun postedJsonCarriesTamilTextToTheServer() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var answer: JSONObject? = null
        val search = JSONObject().put("filter", JSONObject().put("search", "பொங்கல்"))
        // The callback's third argument is the parsed reply. waitUntil keeps polling until that
        // reply is set.
        httpPostJSON(activity, "https://api.example/articles/list", search) { _, _, obj, _ -> answer = obj }
        assertTrue(waitUntil { answer != null })
        assertTrue(answer!!.getInt("total") > 0)
    }

    /**
     * Records the listener calls: progress holds the last percentage reported, and result stays
     * null until the download completes (true) or fails (false).
     */
    private class Outcome : ZipFileDownloaderListener {
        var progress = -1
        var result: Boolean? = null
        override fun zipFileDownloading(percentage: Int) { progress = percentage }
        override fun zipFileDownloadCompleted() { result = true }
        override fun zipFileFailed() { result = false }
    }

    /**
     * Downloads url into targetDir under filesDir and waits for a completion or failure callback.
     * The value returned by waitUntil is not checked, so if no callback arrives the returned
     * result is still null.
     */
    private fun download(url: String, targetDir: String): Outcome {
        StandInServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcome = Outcome()
        ZipFileDownloader(activity, "book.zip", targetDir, 1024, outcome, true).execute(url)
        waitUntil { outcome.result != null }
        return outcome
    }

    @Test
    fun zipIsFetchedAndUnpackedOrReportedFailed() {
        val ok = download("https://cdn.bookstore.example/books/store/tamil/1007.zip", "1007")
        assertEquals(true, ok.result)
        assertEquals(100, ok.progress)
        assertTrue(File(app.filesDir, "1007/1007.json").isFile)
        assertTrue(File(app.filesDir, "1007/section1.bml").isFile)

        // An archive that is not on the server is reported through zipFileFailed; no exception is
        // thrown.
        assertEquals(false, download("https://cdn.bookstore.example/books/store/tamil/9999.zip", "9999").result)
    }
}
