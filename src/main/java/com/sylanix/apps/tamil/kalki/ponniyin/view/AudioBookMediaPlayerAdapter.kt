/*
 * Feeds the player's chapter list from one flat mixed list, where SectionMeta entries become
 * section header rows and every other entry becomes a chapter row. getItemViewType picks the row
 * kind from each entry's runtime type, and onCreateViewHolder and onBindViewHolder branch on the
 * same 1/0 codes, so all three must agree. Chapter rows read the shared currentPlayingSectionId
 * and currentPlayingChapterId to mark the playing chapter. They forward taps to the delegate.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.currentPlayingChapterId
import com.sylanix.apps.tamil.kalki.ponniyin.currentPlayingSectionId
import com.sylanix.apps.tamil.kalki.ponniyin.data.ChapterData
import com.sylanix.apps.tamil.kalki.ponniyin.data.SectionMeta
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.AudioBookMediaPlayerChapterDelegate

/**
 * chaptersList is indexed directly by adapter position, so header rows count as positions too;
 * applicationContext is used only to resolve the header text colour.
 */
class AudioBookMediaPlayerAdapter(var chaptersList: List<Any>, var mediaPlayerDelegate: AudioBookMediaPlayerChapterDelegate, var applicationContext: Context) : RecyclerView.Adapter <RecyclerView.ViewHolder> () {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 1) {
            val view = inflater.inflate(R.layout.media_player_item_section_name_layout, parent, false)
            SectionViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.media_player_item_chapter_name_layout, parent, false)
            ChaptersViewHolder(view, mediaPlayerDelegate)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Any entry that is not a SectionMeta must be a ChapterData, or the cast in the else
        // branch throws.
        if (getItemViewType(position)==1) run {
            (holder as SectionViewHolder).setData(chaptersList[position] as SectionMeta)
        } else {
            (holder as AudioBookMediaPlayerAdapter.ChaptersViewHolder).setData(chaptersList[position] as ChapterData)
        }

    }

    // 1 for section headers, 0 for chapters
    override fun getItemViewType(position: Int): Int {

        return if (chaptersList[position] is SectionMeta) {
            1
        }
        else {
            0
        }
    }

    override fun getItemCount(): Int = chaptersList.size

    inner class ChaptersViewHolder (rootView: View, mediaPlayerDelegate: AudioBookMediaPlayerChapterDelegate) : RecyclerView.ViewHolder(rootView) {

        private lateinit var chapterName: TextView
        private lateinit var duration: TextView
        private lateinit var playingImage: ImageView

        init {
            chapterName = rootView.findViewById(R.id.view_chapter_title)
            duration = rootView.findViewById(R.id.view_chapter_duration)
            playingImage = rootView.findViewById(R.id.view_media_playing_img)
            // The position is read at tap time, so the delegate gets the row's current index into
            // chaptersList, headers included.
            rootView.setOnClickListener {mediaPlayerDelegate.onClickChapter(adapterPosition)}
        }

        @SuppressLint("SetTextI18n")
        fun setData(chapterData: ChapterData) {

            // Durations are in milliseconds, and seconds is the total count but is shown only when
            // minute is 0: 45000 gives "45 secs", 125000 gives minute 2 and "02 mins".
            val minute = chapterData.chapterDuration / 1000 / 60
            val seconds = chapterData.chapterDuration / 1000

            chapterName.text = chapterData.chapterName
            duration.text = (if (minute != 0) {
                String.format("%02d", minute) + " mins"
            } else {
                String.format("%02d", seconds) + " secs"
            })

            // Matching both ids ties the marker to one section's chapter. The else branch resets
            // the icon because holders are reused across rows, and INVISIBLE keeps the icon's
            // layout space.
            if (chapterData.sectionId == currentPlayingSectionId && chapterData.chapterId == currentPlayingChapterId) {
                playingImage.visibility = View.VISIBLE
            } else {
                playingImage.visibility = View.INVISIBLE
            }

        }

    }

    inner class SectionViewHolder (rootView: View) : RecyclerView.ViewHolder(rootView) {

        private lateinit var sectionName: TextView

        init {
            sectionName = rootView.findViewById(R.id.view_section_title)
        }

        fun setData(data: SectionMeta) {
            sectionName.text = data.title
            sectionName.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark))
        }

    }


}
