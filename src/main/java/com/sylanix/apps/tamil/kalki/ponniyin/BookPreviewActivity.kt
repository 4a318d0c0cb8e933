/*
 * Shows a store preview of the book held in the shared ReaderApplication's bookData and lets the
 * user download it. onCreate fills the views from that book and wires the download button to
 * downloadZipFile with a success callback and a failure callback. On success, the button is
 * disabled, the shelf and the application record the book, and a dialog then opens
 * BookReaderActivity at page 0. Section and chapter are copied from this screen's own intent only
 * when it carries IS_BOOK_PROMO; otherwise both are 1.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat

import com.google.firebase.analytics.FirebaseAnalytics

class BookPreviewActivity : AppCompatActivity() {
    /**
     * Assigned early in onCreate; being lateinit, reading it before then throws.
     */
    lateinit var app: ReaderApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_preview)

        // setDefaultNightMode is app-wide, so this forces light mode for every activity, not just
        // this preview.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Throws ClassCastException if the running Application is not a ReaderApplication.
        app = application as ReaderApplication

        val toolbar:androidx.appcompat.widget.Toolbar = findViewById(R.id.book_preview_toolbar)
        toolbar.title = ""
        val upArrow = ContextCompat.getDrawable(this, R.drawable.btn_back_material)
        val colorAccent = ContextCompat.getColor(this, R.color.colorAccent)
        // Both branches tint with SRC_ATOP; the version check exists because BlendModeColorFilter
        // is unavailable before API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            upArrow?.colorFilter = BlendModeColorFilter(colorAccent, BlendMode.SRC_ATOP)
            // Android 10 and above
        } else{
            // versions before Android 10
            upArrow?.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP)
        }

        toolbar.navigationIcon = upArrow
        // The whole toolbar, and the back arrow, which takes its own taps, close the screen.
        toolbar.setOnClickListener {
            finish()
        }
        toolbar.setNavigationOnClickListener { finish() }

        // finish() only schedules the close and does not return, so the rest of onCreate still
        // runs; the null check below is what keeps the views from being filled with missing book
        // data.
        if(app.bookData == null) {
            finish()
        }

        // The banner is requested only while ads have not been removed.
        if(!app.adsRemoved) {
            val adContainer = findViewById<LinearLayout>(R.id.store_book_preview_ad_banner)
            showBanner(this, adContainer)
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Copying bookData into a local val enables the smart cast below. It also fixes the book
        // the click lambdas capture, even if app.bookData is replaced later.
        val selectedBook = app.bookData
        if(selectedBook != null) {
            findViewById<TextView>(R.id.book_preview_title_text).text = selectedBook.title
            findViewById<TextView>(R.id.book_preview_author_text).text = selectedBook.author
            findViewById<TextView>(R.id.book_preview_publisher_text).text = "பதிவு: "+selectedBook.published
            findViewById<TextView>(R.id.book_preview_desc_text).text = selectedBook.desc
            findViewById<TextView>(R.id.book_preview_keywords_text).text = selectedBook.tags.joinToString(", ")
            findViewById<TextView>(R.id.book_preview_comments).text = selectedBook.comments.joinToString("\n\n")
            // Sizes are in KB; the download call below is given downloadSize*1024, so a size of
            // 250 shows "250KB" here and passes 256000 there.
            findViewById<TextView>(R.id.book_preview_book_size).text = "${selectedBook.downloadSize}KB"

            // The cover and the zip share one id-based path and differ only in extension, so id 12
            // gives .../12.png here and .../12.zip for the download.
            val itemDownloadURL = "https://cdn.bookstore.example/books/store/tamil/" + selectedBook.id + ".png"
            showImage(this, itemDownloadURL, findViewById(R.id.book_preview_cover_img))

            findViewById<Button>(R.id.book_preview_download_btn).setOnClickListener {
                // The boolean argument and the two getString texts are passed through unchanged.
                // The only size given is downloadSize converted to bytes.
                downloadZipFile(
                    "${selectedBook.id}.zip", selectedBook.id.toString(), selectedBook.downloadSize*1024,
                    getString(R.string.please_wait), getString(R.string.book_download_message), true,
                "https://cdn.bookstore.example/books/store/tamil/" + selectedBook.id + ".zip", {
                        //On Download Success
                        sendFirebaseEvent(firebaseAnalytics, "download_"+selectedBook.id)
                        findViewById<Button>(R.id.book_preview_download_btn).text = "COMPLETED"
                        // Disabling the button after success stops a second download of the same
                        // book from this screen. After a failure, only an analytics event is sent
                        // and the button stays usable.
                        findViewById<Button>(R.id.book_preview_download_btn).isEnabled = false

                        // The shelf and the downloaded state are updated before the dialog, so
                        // both are set before the reader can be opened.
                        updateShelf(app, selectedBook)
                        app.bookDownloaded(selectedBook.id)
                        showMessage("பதிவிறக்கம் முடிந்தது", "புத்தக பதிவிறக்கம் வெற்றிகரமாக நிறைவுற்றது.", false,  {
                            //On Dialog after book download
                            val intent = Intent(this, BookReaderActivity::class.java)
                            // With CLEAR_TOP, an existing BookReaderActivity in the task has the
                            // activities above it removed and receives this intent instead of a
                            // new copy being stacked.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("BookId", selectedBook.id)
                            intent.putExtra("PageId", 0)
                            // These extras are read from the intent that launched this preview; a
                            // missing SectionId or ChapterId defaults to 1.
                            if(this@BookPreviewActivity.intent.getBooleanExtra("IS_BOOK_PROMO", false)) {
                                intent.putExtra("SectionId", this@BookPreviewActivity.intent.getIntExtra("SectionId", 1))
                                intent.putExtra("ChapterId", this@BookPreviewActivity.intent.getIntExtra("ChapterId", 1))
                            } else {
                                intent.putExtra("SectionId", 1)
                                intent.putExtra("ChapterId", 1)
                            }
                            startActivity(intent)
                        })
                    }, {
                        //On Download Fail
                        sendFirebaseEvent(firebaseAnalytics, "download_fail_"+selectedBook.id)
                    }
                )
            }
        }
    }

}
