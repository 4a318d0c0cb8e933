/*
 * Screen that searches a book's section files for a keyword and lists the first matching line of
 * each chapter. onCreate reads the book id and keyword from the launching intent, styles the
 * toolbar, then posts the search to the main looper. The search fills the searches array, which
 * the ad banner logic, the list adapter and the click handler all read afterwards, so they must
 * run only after that assignment. Tapping a result opens BookReaderActivity at that section and
 * chapter, on page zero.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.kalki.ponniyin.data.BookSearchData

import java.io.File
import java.util.Locale

class BookSearchActivity : AppCompatActivity() {

    private lateinit var app:                       ReaderApplication
    /**
     * Stays -1 until onCreate reads the BOOK_ID extra; -1 is also the value used when that extra
     * is absent.
     */
    private var                 bookId              = -1
    /**
     * Filled once the posted search finishes; the adapter, the click listener and
     * adBannerVisibility read it, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var        searches:            Array<BookSearchData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_search)
        app = this.application as ReaderApplication

        // Forces the default night mode to light, whatever the system theme is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        bookId = this.intent.getIntExtra("BOOK_ID", -1)
        val keyword = this.intent.getStringExtra("KEYWORD")

        val headerColor = ContextCompat.getColor(this, R.color.colorAccent)
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.book_search_toolbar).title = "Results for '$keyword'"
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.book_search_toolbar).setTitleTextColor(headerColor)
        val navigationIcon = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        // BlendModeColorFilter needs API 29 (Q); older devices use the PorterDuff overload
        // instead, and both tint the back icon with the accent color using SRC_ATOP.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            navigationIcon?.colorFilter = BlendModeColorFilter(headerColor, BlendMode.SRC_ATOP)
        } else {
            navigationIcon?.setColorFilter(headerColor, PorterDuff.Mode.SRC_ATOP)
        }
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.book_search_toolbar).navigationIcon = navigationIcon
        // A tap anywhere on the toolbar and a tap on its navigation icon both close the screen.
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.book_search_toolbar).setOnClickListener { this.finish() }
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.book_search_toolbar).setNavigationOnClickListener { this.finish() }
        // The ListView shows this text view whenever its adapter reports zero items.
        findViewById<ListView>(R.id.book_search_list).emptyView = findViewById(R.id.book_search_not_available_text)

        // Posting defers the search until after onCreate returns, so the toolbar and layout are
        // set up first; the work still runs on the main thread.
        Handler(Looper.getMainLooper()).post {
            val bookMeta = app.loadBookMeta(bookId)
            val searchresults = ArrayList<BookSearchData>()
            if(bookMeta != null) {
                //loop through each section file
                for(section in bookMeta.sections) {

                    // Per-chapter flag: once one line in a chapter matches, later lines are
                    // skipped until the next chapter marker, so each chapter yields at most one
                    // result.
                    var searchresultsFoundForThisChapter = false
                    //load contents
                    var chapterIndex = 1
                    // For PackagedBookId the section files come from the app assets; other books
                    // are read from a folder named by the book id under filesDir.
                    if(bookId == PackagedBookId) {
                        this.assets.open("section${section.id}.bml").bufferedReader().useLines { lines ->
                            lines.forEach { line ->
                                if(line.contains("~~chapter~~")) {
                                    // The chapter number sits in the third ~~-separated field: a
                                    // marker like ~~chapter~~5 splits into "", "chapter" and "5",
                                    // giving chapterIndex 5.
                                    chapterIndex = line.split("~~")[2].toInt()
                                    searchresultsFoundForThisChapter = false //initialize it at chapter start
                                } else if(!searchresultsFoundForThisChapter && !line.startsWith("~~") && line.isNotEmpty()){
                                    // Only the line is lowercased, using the default locale;
                                    // keyword is compared exactly as passed in the intent. Lines
                                    // starting with ~~ and blank lines never reach this check.
                                    if (line.lowercase(Locale.getDefault()).contains(keyword!!)) {
                                        searchresultsFoundForThisChapter = true
                                        // chapterIndex is 1-based, so chapter 5 takes its title
                                        // from chapters[4]; the trimmed line becomes the snippet
                                        // shown in the list.
                                        searchresults.add(
                                            BookSearchData(
                                                section.title,
                                                section.chapters[chapterIndex - 1],
                                                line.trim(),
                                                section.id,
                                                chapterIndex
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        // Same scan as the asset branch, but reading section<id>.bml from the
                        // book's own folder under filesDir.
                        val file = File("${this.filesDir.absolutePath}/$bookId/section${section.id}.bml")
                        file.bufferedReader().useLines { lines ->
                            lines.forEach { line ->
                                if (line.contains("~~chapter~~")) {
                                    chapterIndex = line.split("~~")[2].toInt()
                                    searchresultsFoundForThisChapter = false //initialize it at chapter start
                                } else if(!searchresultsFoundForThisChapter && !line.startsWith("~~") && line.isNotEmpty()){
                                    if (line.lowercase(Locale.getDefault()).contains(keyword!!)) {
                                        searchresultsFoundForThisChapter = true
                                        searchresults.add(
                                            BookSearchData(
                                                section.title,
                                                section.chapters[chapterIndex - 1],
                                                line.trim(),
                                                section.id,
                                                chapterIndex
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Assigned before adBannerVisibility and the adapter are set up, because both read it.
            searches = searchresults.toTypedArray()

            //show and load ad if required
            adBannerVisibility()

            // Replaces the empty view's text so that it reports no results once the search has
            // run.
            if(searches.isEmpty()) {
                findViewById<TextView>(R.id.book_search_not_available_text).text = "No results found!.."
            }
            findViewById<ListView>(R.id.book_search_list).adapter = SearchResultsAdapter()
            findViewById<ListView>(R.id.book_search_list).onItemClickListener = OnItemClickListener { _, _, index, _ ->
                val bookSearchData = searches[index]
                val readerIntent = Intent(this, BookReaderActivity::class.java)
                readerIntent.putExtra("BookId", this.bookId)
                // sectionIndex holds section.id and chapterIndex holds the 1-based chapter number;
                // the reader always starts at page 0.
                readerIntent.putExtra("SectionId", bookSearchData.sectionIndex)
                readerIntent.putExtra("ChapterId", bookSearchData.chapterIndex)
                readerIntent.putExtra("PageId", 0)
                startActivity(readerIntent)
            }

        }

    }

    //personalised list item
    private class ViewHolder {
        /**
         * Row views are looked up once, when a row is inflated, and kept in the row's tag so that
         * recycled rows skip findViewById.
         */
        lateinit var      thumbnail:        ImageView
        lateinit var      sectionView:      TextView
        lateinit var      chapterView:      TextView
        lateinit var      contentView:      TextView
        lateinit var      layoutReadHeard:  ConstraintLayout
    }
    /**
     * Row count and content come from searches through the overrides below, not from
     * ArrayAdapter's own item list.
     */
    private inner class SearchResultsAdapter: ArrayAdapter<String>(this, R.layout.layout_book_list_item) {
        override fun getCount(): Int {
            return searches.size
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val searchData = searches[position]
            var view: View? = convertView //reuse views
            val viewHolder: ViewHolder
            // A null convertView means a fresh row, so it is inflated and its child views are
            // cached in a new ViewHolder; otherwise the holder stored in the tag is reused.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.layout_book_list_item, parent, false)
                viewHolder = ViewHolder()
                viewHolder.thumbnail = view.findViewById(R.id.fragment_book_thumbnail_img)
                viewHolder.sectionView = view.findViewById(R.id.fragment_section_title)
                viewHolder.chapterView = view.findViewById(R.id.fragment_chapter_title)
                viewHolder.contentView = view.findViewById(R.id.fragment_book_content)
                viewHolder.layoutReadHeard = view.findViewById(R.id.fragment_book_read_heard)
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }
            //for search listing dont show readheard and limit content to 4 lines
            viewHolder.layoutReadHeard.visibility = View.GONE
            // Applied on every bind, recycled rows included.
            viewHolder.contentView.maxLines = 4
            //set data
            showImage(this@BookSearchActivity, "https://media.example/books/store/tamil/$bookId.png", viewHolder.thumbnail)
            // Every row loads the same thumbnail, because its image address depends only on
            // bookId; the three texts come from the matching search entry.
            viewHolder.sectionView.text = searchData.sectionTitle
            viewHolder.chapterView.text = searchData.chapterTitle
            viewHolder.contentView.text = searchData.lineContent
            return view!!
        }
    }

    /**
     * Shows the banner only when ads are not removed and the search found something; in both other
     * cases it hides the banner with GONE. It is called only after searches has been assigned.
     */
    private fun adBannerVisibility() {
        if(!app.adsRemoved) { //ads not removed
            if(searches.isNotEmpty()) {
                //show ads
                val adBanner = findViewById<LinearLayout>(R.id.store_book_search_ad_banner)
                showBanner(this, adBanner)
            } else { //hide ads if seaching for nothing
                findViewById<LinearLayout>(R.id.store_book_search_ad_banner).visibility = View.GONE
            }
        } else  { //hide ad banner if ad removed
            findViewById<LinearLayout>(R.id.store_book_search_ad_banner).visibility = View.GONE
        }
    }

}
