/*
 * Holds an audiobook bookmark. setData fills it from a "~"-joined string, and setValuesToIntent
 * copies the book, section, chapter and time into Intent extras flagged with
 * audioBookIntentFromBookMark.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import android.content.Intent
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication

class AudioBookmarkData {

    var bookId = -1
    var bookTitle = ""
    var sectionId = 1
    var sectionTitle = ""
    var chapterId = 1
    var chapterTitle = ""
    var timeInMilli = 0

    // pref holds the values joined by "~"; unparsable numbers keep their current value
    fun setData(pref: String) {
        // The string needs at least seven parts, or indexing throws. For example,
        // "3~Title~2~S~5~C~x" sets bookId 3, sectionId 2 and chapterId 5, while timeInMilli keeps
        // its previous value.
        val values = pref.split("~")
        bookId = values[0].toIntOrNull() ?: bookId
        bookTitle = values[1]
        sectionId = values[2].toIntOrNull() ?: sectionId
        sectionTitle = values[3]
        chapterId = values[4].toIntOrNull() ?: chapterId
        chapterTitle = values[5]
        timeInMilli = values[6].toIntOrNull() ?: timeInMilli
    }

    /**
     * Titles other than the book title are not written to the intent; only ids, the book title and
     * the playback time are.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("MediaPlayerIntentFrom", ReaderApplication().audioBookIntentFromBookMark)
        intent.putExtra("BookTitle", bookTitle)
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("MediaPlayerLastPlayedTiming", timeInMilli)
    }
}
