/*
 * Holds a book's structure, which setContent parses from a JSON root into an ordered list of
 * sections. Each section keeps its chapter names. When a section's JSON has chapterTiming, the
 * section also gets one ChapterData per chapter, with a 1-based chapter id and that chapter's
 * duration.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import com.sylanix.apps.tamil.kalki.ponniyin.getIntArray
import com.sylanix.apps.tamil.kalki.ponniyin.getStringArray
import org.json.JSONObject

data class BookMeta(
    val id : Int,
    var title: String = "",
    var hasImages : Boolean = false,
    var audioTitleColor : String = ""
) {

    /**
     * Filled by setContent in JSON order; a second call appends to the list instead of replacing
     * it.
     */
    val sections : MutableList<SectionMeta> = mutableListOf()

    fun setContent(root : JSONObject) {

        title = root.getString("title")
        hasImages = root.getBoolean("has_images")
        if (root.has("audio_title_color"))
            audioTitleColor = root.getString("audio_title_color")

        val sectionsJson = root.getJSONArray("sections")
        val numSections = sectionsJson.length()
        for (sectionIndex in 0..<numSections) {

            val sectionJson = sectionsJson.getJSONObject(sectionIndex)
            val section = SectionMeta(
                id = sectionJson.getInt("id"),
                title = sectionJson.getString("title")
            )

            val chaptersArray = sectionJson.getStringArray("chapters")
            chaptersArray.forEachIndexed { chapIdx, chapter ->
                section.chapters.add(chapter)
                if (sectionJson.has("chapterTiming")) {
                    // Timings are matched to chapters by position, so chapterTiming needs at least
                    // as many entries as there are chapters. The array is read again for each
                    // chapter.
                    val timings = sectionJson.getIntArray("chapterTiming")
                    section.audioChapters.add(ChapterData(
                        sectionId = sectionJson.getInt("id"),
                        chapterId = chapIdx + 1,
                        chapterName = chapter,
                        chapterDuration = timings[chapIdx]
                    ))
                }
            }

            sections.add(section)

        }

    }

}
