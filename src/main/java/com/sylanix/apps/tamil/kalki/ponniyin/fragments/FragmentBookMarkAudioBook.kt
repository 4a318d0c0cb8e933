/*
 * Lists the audio bookmarks the app has stored and lets the user open or delete one. onStart
 * resolves the ReaderApplication and calls populateAudioBookMarks, which loads the bookmark array
 * and hands a copy to a RecyclerView adapter whose item callback is audioAskUser. Choosing Open
 * starts the player through an activity-result launcher whose callback reloads the list. Choosing
 * Delete rewrites the "~~"-joined preference string and then reloads. The fields app and
 * audioBookmarks are shared state that onStart must set before any open or delete call indexes
 * into them.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.fragments

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.sylanix.apps.tamil.kalki.ponniyin.AudioBookMediaPlayerActivity
import com.sylanix.apps.tamil.kalki.ponniyin.BookmarkActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.askUser
import com.sylanix.apps.tamil.kalki.ponniyin.showImage
import com.sylanix.apps.tamil.kalki.ponniyin.showMessage
import com.sylanix.apps.tamil.kalki.ponniyin.data.AudioBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.view.BookMarkAdapter

class FragmentBookMarkAudioBook(
    val application: Application? = null
): Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_bookmark, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The application is read and the list filled only while an activity is attached. A
        // fragment the system recreates has no constructor argument and takes the activity's.
        activity?.let {
            // The cast throws if the application is not a ReaderApplication.
            app = (application ?: it.application) as ReaderApplication
            populateAudioBookMarks()
        }
    }

    /**
     * Caches the five child views of a row in the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    private class ViewHolder {
        lateinit var audioThumbnail: ImageView
        lateinit var audioTitleView: TextView
        lateinit var audioSectionView: TextView
        lateinit var audioChapterView: TextView
        lateinit var audioTimingView: TextView
    }

    /**
     * The position is an index into audioBookmarks. Nothing is shown while the fragment is
     * detached.
     */
    private fun audioAskUser (position: Int) {
        activity?.let {
            it.askUser(
                    "Please Select",
                    "What do you want to do?",
                    "Open" to {
                        openAudioBookmarks(position)
                    },
                    "Delete" to {
                        deleteAudioBookmarks(position)
                    }
            )
        }
    }

    private val imageLoader: ImageLoader = ImageLoader.getInstance()

    /**
     * Set only in onStart, so any method that reads it must run after the first start.
     */
    private lateinit var app: ReaderApplication
    private fun populateAudioBookMarks() {
        // The array is replaced on every call, so positions passed back by the new adapter match
        // this array.
        audioBookmarks = app.getAudioBookMarks()
        requireView().findViewById<TextView>(R.id.bookmarks_not_available_text).visibility = if (audioBookmarks.isEmpty()) View.VISIBLE else View.GONE

        requireView().findViewById<RecyclerView>(R.id.bookmarks_list_view).apply {
            // The adapter gets its own mutable copy, so every reload builds a fresh adapter
            // instead of mutating the old one.
            adapter = BookMarkAdapter(audioBookmarks.toMutableList(), requireActivity(), imageLoader, ::audioAskUser)
            layoutManager = LinearLayoutManager(activity)

            setHasFixedSize(true)
        }
        (activity as BookmarkActivity).adBannerVisibility()
    }

    private lateinit var audioBookmarks: Array<AudioBookmarkData>

    /**
     * The launcher is registered as a field initializer because registration must happen before
     * the fragment is created. The callback reloads whatever the result code is.
     */
    private val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            populateAudioBookMarks()
        }

    private fun openAudioBookmarks(position: Int) {
        // When the device is offline, the player is not started and a message is shown instead.
        if (app.isDeviceOnline()) {
            app.setAudioBookData(audioBookmarks[position].bookId)
            val intent = Intent(activity, AudioBookMediaPlayerActivity::class.java)
            // The bookmark writes its own values into the intent before launch.
            audioBookmarks[position].setValuesToIntent(intent)
            startActivityForResult.launch(intent)
        }
        else    activity?.showMessage("Sorry!", "Please check your internet connection!") {}
    }

    /**
     * The row count comes from audioBookmarks. The activity!! throws if this is built while the
     * fragment is detached.
     */
    inner class AudioBookmarksAdapter : ArrayAdapter<String>(
            activity!!,
            R.layout.layout_audio_bookmark_item
    ) {
        override fun getCount() = audioBookmarks.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val audioBookmark = audioBookmarks[position]
            val view: View
            val holder: ViewHolder
            // A null convertView means a new row, which is inflated and given a holder. Otherwise
            // the holder stored in the tag is reused.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.layout_audio_bookmark_item, parent, false)

                holder = ViewHolder()
                holder.audioThumbnail = view.findViewById<ImageView>(R.id.fragment_audio_book_thumbnail_img)
                holder.audioTitleView = view.findViewById<TextView>(R.id.fragment_audio_book_title)
                holder.audioSectionView = view.findViewById<TextView>(R.id.fragment_audio_section_title)
                holder.audioChapterView = view.findViewById<TextView>(R.id.fragment_audio_chapter_title)
                holder.audioTimingView = view.findViewById<TextView>(R.id.fragment_audio_timing)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }


            activity?.let { showImage(it, "https://cdn.bookstore.example/books/store/tamil/" + "${audioBookmark.bookId}.png", holder.audioThumbnail) }
            holder.audioTitleView.text = audioBookmark.bookTitle
            holder.audioSectionView.text = audioBookmark.sectionTitle
            holder.audioChapterView.text = audioBookmark.chapterTitle
            // Integer division picks the unit: 45000 ms gives 45000/60000 = 0, so "45 Secs".
            // 150000 ms gives 2, so "2 Mins", and the remainder is dropped.
            holder.audioTimingView.text = if (audioBookmark.timeInMilli / 60000 == 0) (audioBookmark.timeInMilli / 1000).toString() + " Secs"
                                          else (audioBookmark.timeInMilli / 60000).toString() + " Mins"

            return view
        }
    }

    private fun deleteAudioBookmarks(
        position: Int
    ) {
        val sharedPreferences: SharedPreferences =
                requireActivity().getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        // If the key is missing, the default "" is used, and splitting it gives a single empty
        // entry.
        val bookmarks = sharedPreferences.getString("PrefAudioBookmarks", "")!!
            .trim()
        Log.e("WHILOGS", bookmarks)

        // The list position is used directly as the index into the split entries.
        val bookMarkList = bookmarks.split("~~").toMutableList()
        // removes only the entry at this position, and joins the others again with "~~"
        bookMarkList.removeAt(position)
        val newBookmarks = bookMarkList.joinToString("~~")

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        sharedPreferences.edit().run {
            putString("PrefAudioBookmarks", newBookmarks)
            apply()
        }
        activity?.showMessage("Bookmarks", "The Audio has been deleted from your favorites list.") {}
        // Reloading rebuilds the array and the adapter so that the rows and positions match again.
        populateAudioBookMarks()
    }
}
