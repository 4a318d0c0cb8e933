/*
 * Shows the reader's saved bookmarks in a list and lets the user open or delete one. Each time the
 * fragment starts it resolves the ReaderApplication, fills the RecyclerView from the application's
 * bookmark array and initializes the shared image loader if it is not yet set up. Tapping a row
 * asks Open or Delete. Opening launches the reader through a launcher whose result reloads the
 * list, and deleting rewrites the stored bookmark string before reloading. The host must be a
 * BookmarkActivity, since the list refresh casts to it.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.fragments

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.BookReaderActivity
import com.sylanix.apps.tamil.kalki.ponniyin.BookmarkActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.askUser
import com.sylanix.apps.tamil.kalki.ponniyin.showMessage
import com.sylanix.apps.tamil.kalki.ponniyin.data.ReaderBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.view.BookMarkAdapter

/**
 * application is optional; when it is null, onStart uses the host activity's Application instead.
 */
class FragmentBookMarkReader(val application: Application? = null)
    : Fragment() {

    private lateinit var app: ReaderApplication
    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    /**
     * Snapshot of app.readerBookMarks taken by populateBookMarks; adapter row positions index into
     * it, so it must be filled before any click is handled.
     */
    private lateinit var readerBookmarks: Array<ReaderBookmarkData>
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }
    override fun onStart() {
        super.onStart()
        activity?.run {
            // The cast assumes the Application passed in is a ReaderApplication; any other type
            // throws ClassCastException here. A fragment the system recreated has none passed in
            // and takes the activity's.
            app = (this@FragmentBookMarkReader.application ?: this.application) as ReaderApplication

            populateBookMarks()
            if(!imageLoader.isInited)
                imageLoader.init(ImageLoaderConfiguration.Builder(this).build())
        }
    }

    /**
     * Called by the adapter's click callback with the row position; each dialog choice passes that
     * same position on to open or delete.
     */
    private fun readerAskUser(position: Int) {
        activity?.run {
            askUser("Please Select", "What do you want to do?",
                    "Open" to { openReaderBookmarks(position) },
                    "Delete" to { deleteReaderBookmarks(position) })
        }
    }

    /**
     * Registered in a property initializer, so it exists before the fragment is created, as the
     * Activity Result API requires; whatever result comes back, the list is rebuilt.
     */
    private val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        populateBookMarks()
    }

    private fun openReaderBookmarks(position: Int) {
        // The selected bookmark's book is set on the application, and its values are copied into
        // the intent before the reader starts.
        val selectedBookMark = readerBookmarks[position]
        app.setBookData(selectedBookMark.bookId)
        startActivityForResult.launch(Intent(activity, BookReaderActivity::class.java).apply { selectedBookMark.setValuesToIntent(this)
            app.setBookData(selectedBookMark.bookId) })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001) {
            populateBookMarks()
        }
    }

    /**
     * Uses requireView, so it throws if the view is gone. Each call builds a new adapter over a
     * copy of the array, and an empty array shows the not-available text.
     */
    private fun populateBookMarks() {
        readerBookmarks = app.readerBookMarks
        var isDataEmpty = readerBookmarks.isEmpty()

        requireView().findViewById<TextView>(R.id.bookmarks_not_available_text)
                .run { visibility = if(isDataEmpty) View.VISIBLE else View.GONE }

        requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view).adapter =
                BookMarkAdapter(readerBookmarks.toMutableList(), requireActivity(), imageLoader) { readerAskUser(it) }

        requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view).run {
            layoutManager = LinearLayoutManager(activity)
            setHasFixedSize(true)
        }

        (activity as BookmarkActivity).adBannerVisibility()
    }

    /**
     * Works on the raw preference string, split on "~~" with position as the index; for example
     * "a~~b~~c" with position 1 becomes "a~~c". An out-of-range position makes removeAt throw. The
     * edit is written with apply(), then the message is shown and the list reloaded.
     */
    private fun deleteReaderBookmarks(position: Int) {
        requireActivity().getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE).run {

            var readerBookmarksAsString = getString("PrefReaderBookmarks", "")!!.trim()
            val readerBookMarksSplit = readerBookmarksAsString.split("~~").toMutableList()

            // Only the entry at this position is dropped, and the others are joined again, so an
            // identical entry elsewhere is kept.
            readerBookMarksSplit.removeAt(position)
            val newOpenedReaderBookmarksStr = readerBookMarksSplit.joinToString("~~")
            edit().apply {
                putString("PrefReaderBookmarks", newOpenedReaderBookmarksStr)
            }.apply()
        }

        activity?.run { showMessage("Bookmarks", "The bookmarked page has been deleted from your favorites list.") { } }

        populateBookMarks()
    }
}
