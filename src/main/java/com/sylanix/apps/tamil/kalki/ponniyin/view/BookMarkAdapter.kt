/*
 * Shows one list of bookmarks that is either all reader bookmarks or all audio bookmarks.
 * onCreateViewHolder and onBindViewHolder test only the first entry's type and then treat every
 * position as that kind. Each row fills its text views and asks the shared ImageLoader for a
 * thumbnail whose address is built from the bookmark's bookId. A tap on either row kind calls
 * askUser with the row's adapter position, leaving the caller to find the bookmark in its own
 * list.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.ImageLoader
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.data.AudioBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.data.ReaderBookmarkData
import com.sylanix.apps.tamil.kalki.ponniyin.log

/**
 * Index 0 decides the layout for every row, which works because RecyclerView creates holders only
 * when getItemCount is above zero.
 */
class BookMarkAdapter(private val bookMarkData: List<Any>, val context: Context, val imageLoader: ImageLoader, val askUser: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (bookMarkData[0] is ReaderBookmarkData) {
        ReaderBookMarkViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_reader_bookmark_item, parent, false),askUser)
    } else {
        AudioBookMarkViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_audio_bookmark_item, parent, false),askUser)
    }

    override fun onBindViewHolder(bookMarkHolder: RecyclerView.ViewHolder, position: Int) {

        // A failed cast or bind is caught and logged, so the row keeps whatever the holder showed
        // before. If the first entry is neither bookmark type, nothing is bound.
        try {
            if (bookMarkData[0] is ReaderBookmarkData) {
                (bookMarkHolder as ReaderBookMarkViewHolder).setData(bookMarkData[position] as ReaderBookmarkData, imageLoader)

            } else if (bookMarkData[0] is AudioBookmarkData) {
                (bookMarkHolder as AudioBookMarkViewHolder).setData(bookMarkData[position] as AudioBookmarkData, imageLoader)

            }
        }catch (e:Exception){
            log(e.toString())
        }
    }

    override fun getItemCount(): Int = bookMarkData.size

    inner class ReaderBookMarkViewHolder (rootView: View, askUser: (Int) -> Unit) : RecyclerView.ViewHolder(rootView) {
        lateinit var thumbnail: ImageView
        lateinit var sectionTitle: TextView
        lateinit var chapterTitle: TextView
        lateinit var content: TextView

        init {

            thumbnail = rootView.findViewById(R.id.fragment_reader_book_thumbnail_img)
            sectionTitle = rootView.findViewById(R.id.fragment_reader_section_title)
            chapterTitle = rootView.findViewById(R.id.fragment_reader_chapter_title)
            content = rootView.findViewById(R.id.fragment_reader_content)
            // adapterPosition is read when tapped, so the callback gets the current index into
            // bookMarkData.
            rootView.setOnClickListener {
                askUser(adapterPosition)

            }
            // Caps the content excerpt at four lines. This is set once per holder because it does
            // not vary by bookmark.
            content.maxLines = 4

        }

        fun setData(readerBookmarkData: ReaderBookmarkData, imageLoader: ImageLoader) {
            sectionTitle.text = readerBookmarkData.sectionTitle
            chapterTitle.text = readerBookmarkData.chapterTitle
            content.text = readerBookmarkData.content
            // The thumbnail address is a fixed store prefix followed by bookId and ".png", and
            // fetching it into the view is left to the ImageLoader.
            imageLoader.displayImage(
                "https://books-cdn.example/books/store/tamil/"
                        + readerBookmarkData.bookId +".png", thumbnail)

        }

    }

    inner class AudioBookMarkViewHolder (rootView: View, audioAskUser: (Int) -> Unit) : RecyclerView.ViewHolder(rootView) {

        lateinit var thumbnail: ImageView
        lateinit var bookTitle: TextView
        lateinit var sectionTitle: TextView
        lateinit var chapterTitle: TextView
        lateinit var timing: TextView

        init {

            thumbnail = rootView.findViewById(R.id.fragment_audio_book_thumbnail_img)
            bookTitle = rootView.findViewById(R.id.fragment_audio_book_title)
            sectionTitle = rootView.findViewById(R.id.fragment_audio_section_title)
            chapterTitle = rootView.findViewById(R.id.fragment_audio_chapter_title)
            timing = rootView.findViewById(R.id.fragment_audio_timing)

            rootView.setOnClickListener {
                audioAskUser(adapterPosition)
            }

        }

        fun setData(audioBookmarkData: AudioBookmarkData, imageLoader: ImageLoader) {
            bookTitle.text = audioBookmarkData.bookTitle
            sectionTitle.text = audioBookmarkData.sectionTitle
            chapterTitle.text = audioBookmarkData.chapterTitle
            // Under one minute the row shows seconds, otherwise minutes. For example, 45000 ms
            // gives "45 Secs", and 150000 ms gives "2 Mins", dropping the remaining 30 seconds.
            timing.text = if((audioBookmarkData.timeInMilli/60000) == 0){
                (audioBookmarkData.timeInMilli/1000).toString()+" Secs"
            }else{
                (audioBookmarkData.timeInMilli/60000).toString()+" Mins"
            }
            imageLoader.displayImage("https://books-cdn.example/books/store/tamil/"
                    + audioBookmarkData.bookId +".png", thumbnail)


        }
    }
}
