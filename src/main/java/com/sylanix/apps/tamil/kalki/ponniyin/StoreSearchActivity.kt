/*
 * Shows the store's search results for a keyword passed in the launching intent, as a list of
 * matching books the user can tap. onCreate asks the application object for matches, then sets up
 * the toolbar, the optional ad banner and a RecyclerView whose adapter reads the activity's books
 * array. Each row's view holder plays a click animation and then calls back into the activity with
 * the row's position, which picks the book from that same array. The read and listen handlers
 * store the chosen book on the application object before starting the next screen, so that value
 * is state shared between screens.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData

class StoreSearchActivity : AppCompatActivity() {

    private lateinit var app: ReaderApplication
    private lateinit var books: Array<BookData>
    /**
     * One singleton instance serves the whole process and is passed to every row bind.
     */
    private val imageLoader = ImageLoader.getInstance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_search)
        app = application as ReaderApplication
        // This is a process-wide AppCompat setting, so it forces the light theme for other
        // activities too, not just this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // The caller must supply a String extra under KEYWORD; without it the !! throws
        // NullPointerException inside onCreate.
        val keyword = intent.getStringExtra("KEYWORD")!!
        // books must be assigned here, before the adapter is attached, because getItemCount and
        // onBindViewHolder read this lateinit field.
        books = app.searchStore(keyword)

        // The banner is filled only when there is at least one result and ads have not been
        // removed.
        if (books.isNotEmpty() && !app.adsRemoved) {
            val bannerLayout = findViewById<LinearLayout>(R.id.store_search_ad_banner)
            showBanner(this, bannerLayout)
        }

        // The singleton must be initialized before any row calls displayImage; the check leaves an
        // existing configuration from elsewhere in place.
        if (!imageLoader.isInited) {
            imageLoader.init(ImageLoaderConfiguration.Builder(this).build())
        }

        val colorAccent = ContextCompat.getColor(this, R.color.colorAccent)

        findViewById<Toolbar>(R.id.book_store_search_toolbar).title = "Results for '$keyword'"
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setTitleTextColor(colorAccent)

        val backDrawable = ContextCompat.getDrawable(this, R.drawable.btn_back_material)

        // Tint the back icon with the accent color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // BlendModeColorFilter exists only from API 29, so older devices take the PorterDuff
            // overload.
            backDrawable?.colorFilter = BlendModeColorFilter(colorAccent, BlendMode.SRC_ATOP)
        } else {
            backDrawable?.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        }
        findViewById<Toolbar>(R.id.book_store_search_toolbar).navigationIcon = backDrawable
        // The listener is on the whole toolbar, so a tap anywhere on it closes the screen; the
        // icon takes its own taps and gets the same.
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.book_store_search_toolbar).setNavigationOnClickListener { finish() }

        // Callbacks are passed in read, listen, row order, matching the holder's constructor
        // parameters; each receives the row's adapter position.
        findViewById<RecyclerView>(R.id.book_store_search_list).adapter = BookSearchListAdapter({ position -> onReadBookClicked(position) }, { position -> onListenBookClicked(position) }, { position -> onBookClicked(position) })
        findViewById<RecyclerView>(R.id.book_store_search_list).layoutManager = LinearLayoutManager(this)
        // The results array is never replaced after onCreate, so the list's contents and size stay
        // fixed.
        findViewById<RecyclerView>(R.id.book_store_search_list).setHasFixedSize(true)

        // Exactly one of the empty-result message and the banner area is visible: with zero
        // results the message shows and the banner is gone.
        findViewById<TextView>(R.id.book_store_search_not_available_text).visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.store_search_ad_banner).visibility = if (books.isNotEmpty()) View.VISIBLE else View.GONE

    }

    /**
     * Handles a tap on a row body. For audio books askUser offers Read and Listen, each routed to
     * the same handler the row's buttons use; other books go straight to reading.
     */
    private fun onBookClicked(adapterPosition: Int) {
        if (books[adapterPosition].isAudioBook) {
            askUser("Please select", "Please select",
                    "Read" to { onReadBookClicked(adapterPosition) }, "Listen" to { onListenBookClicked(adapterPosition) })
        } else {
            onReadBookClicked(adapterPosition)
        }
    }

    /**
     * Opens a book whose id is among the shelf ids in the reader and any other book in the
     * preview, after storing the book on the application object.
     */
    private fun onReadBookClicked(adapterPosition: Int) {

        app.bookData = books[adapterPosition]

        val intent = if (app.getShelfBookIds().contains(books[adapterPosition].id)) {
            Intent(this, BookReaderActivity::class.java)
        } else {
            Intent(this, BookPreviewActivity::class.java)
        }
        // find returns the first shelf entry with this book id or null; with null the intent
        // carries no bookmark extras.
        val bookmarkData = app.getShelfBooks().find { item -> item.bookId == books[adapterPosition].id }
        bookmarkData?.setValuesToIntent(intent)
        startActivity(intent)
    }

    private fun onListenBookClicked(adapterPosition: Int) {
        // Listening requires a connection; an offline tap only shows a message and starts nothing.
        if (app.isDeviceOnline()) {

            val intent = Intent(this, AudioBookMediaPlayerActivity::class.java)
            app.audioBookData = books[adapterPosition]

            intent.putExtra("BookId", books[adapterPosition].id)
            intent.putExtra("MediaPlayerIntentFrom", app.getAudioBookIntentFromLaunch())
            startActivity(intent)

        } else {
            // Click callbacks already run on the main thread, where runOnUiThread executes the
            // block immediately.
            runOnUiThread {
                showMessage("Sorry!",
                        "Please check your internet connection!") { }
            }
        }
    }

    /**
     * Declared inner so it can read the activity's books and imageLoader; binding uses the same
     * array that the click handlers index.
     */
    private inner class BookSearchListAdapter(val readBookClicked: (Int) -> Unit,
                                              val listenBookClicked: (Int) -> Unit,
                                              val bookClicked: (Int) -> Unit) :
            RecyclerView.Adapter<StoreSearchViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreSearchViewHolder {
            return StoreSearchViewHolder(LayoutInflater.from(this@StoreSearchActivity).inflate(R.layout.layout_book_list_item, parent, false), this@StoreSearchActivity, readBookClicked, listenBookClicked, bookClicked)
        }

        override fun onBindViewHolder(holder: StoreSearchViewHolder, position: Int) {
            holder.setData(books[position], imageLoader)
        }

        override fun getItemCount() = books.size
    }


    /**
     * Not inner, so it receives the context and the three callbacks through its constructor. Only
     * readBookClicked is kept as a property; the other two are captured by the listeners in init.
     */
    internal class StoreSearchViewHolder(rootView: View, val context: Context,
                                         val readBookClicked: (Int) -> Unit,
                                         listenBookClicked: (Int) -> Unit,
                                         bookClicked: (Int) -> Unit) : RecyclerView.ViewHolder(rootView) {

        lateinit var thumbnail: ImageView
        lateinit var titleTextView: TextView
        lateinit var authorTextView: TextView
        lateinit var descTextView: TextView
        lateinit var readHearLayout: ConstraintLayout
        lateinit var listenButton: Button
        lateinit var readButton: Button

        init {
            thumbnail = rootView.findViewById(R.id.fragment_book_thumbnail_img)
            titleTextView = rootView.findViewById(R.id.fragment_section_title)
            authorTextView = rootView.findViewById(R.id.fragment_chapter_title)
            descTextView = rootView.findViewById(R.id.fragment_book_content)
            readHearLayout = rootView.findViewById(R.id.fragment_book_read_heard)
            listenButton = rootView.findViewById(R.id.fragment_book_hear_btn)
            readButton = rootView.findViewById(R.id.fragment_book_read_btn)

            listenButton.setOnClickListener {
                performOnClick(listenButton, listenBookClicked)
            }
            readButton.setOnClickListener {
                performOnClick(readButton, readBookClicked)
            }
            // The whole row is clickable as well; taps on the two buttons are consumed by their
            // own listeners and do not reach this one.
            rootView.setOnClickListener {
                performOnClick(rootView, bookClicked)
            }
        }

        /**
         * The callback waits for the click animation to finish. adapterPosition is read at that
         * moment, so it reflects the row's position when the animation ends rather than when it
         * was tapped. A new animation is loaded on every tap.
         */
        fun performOnClick(view: View, clickedEvent: (Int) -> Unit) {
            val clickAnim = AnimationUtils.loadAnimation(context, R.anim.button_click)
            clickAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    clickedEvent(adapterPosition)
                }

                override fun onAnimationStart(animation: Animation?) {
                }

            })
            view.startAnimation(clickAnim)
        }

        fun setData(bookData: BookData, imageLoader: ImageLoader) {

            titleTextView.text = bookData.title
            descTextView.text = bookData.desc
            authorTextView.text = "அருண் குமார்"

            // Audio books show the read/listen buttons and trim the description to two lines;
            // other books hide the buttons and allow four lines.
            if (bookData.isAudioBook) {
                readHearLayout.visibility = View.VISIBLE
                descTextView.maxLines = 2
            } else {
                readHearLayout.visibility = View.GONE
                descTextView.maxLines = 4
            }

            authorTextView.text = bookData.author

            // The thumbnail address is built from the book id alone, and ImageLoader loads it into
            // the row's image view.
            imageLoader.displayImage("https://cdn.bookstore.example/books/store/tamil/${bookData.id}.png", thumbnail)

        }
    }

}
