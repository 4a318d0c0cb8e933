/*
 * Holds a saved reading position and display settings for one book. setData fills it from a
 * "~"-separated preference string, and setValuesToIntent copies it into Intent extras for another
 * screen.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import android.content.Intent

class BookmarkData {
    /**
     * These defaults stay in place for any numeric field whose text fails toIntOrNull, because
     * setData assigns only on a successful parse.
     */
    var bookId = -1
    var sectionId = 1
    var sectionTitle = ""
    var chapterId = 1
    var chapterTitle = ""
    var pageId = 1
    var backgroundId = 0
    var fontSize = 0
    var fontFace = 0
    var orientation = false
    var content = ""


    /**
     * Writes the ids and display settings under fixed keys; titles and content are not written.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", this.bookId)
        intent.putExtra("SectionId", this.sectionId)
        intent.putExtra("ChapterId", this.chapterId)
        intent.putExtra("PageId", this.pageId)
        intent.putExtra("BackgroundId", this.backgroundId)
        intent.putExtra("FontSize", this.fontSize)
        intent.putExtra("FontFace", this.fontFace)
        intent.putExtra("ScreenOrientation", this.orientation)
    }

    // Parses a "~"-separated bookmark: 11 fields (with titles and content) or 8 fields (ids only)
    fun setData(pref: String) {
        // Any other part count leaves every field unchanged. For example, a title containing "~"
        // splits into 12 parts, so the whole string is ignored.
        val strings = pref.split("~")
        if (strings.size == 11) {
            strings[0].toIntOrNull()?.let { this.bookId = it }
            strings[1].toIntOrNull()?.let { this.sectionId = it }
            this.sectionTitle = strings[2]
            strings[3].toIntOrNull()?.let { this.chapterId = it }
            this.chapterTitle = strings[4]
            strings[5].toIntOrNull()?.let { this.pageId = it }
            strings[6].toIntOrNull()?.let { this.backgroundId = it }
            strings[7].toIntOrNull()?.let { this.fontSize = it }
            strings[8].toIntOrNull()?.let { this.fontFace = it }
            // toBoolean gives true only for "true" in any letter case; any other text, including
            // an empty one, gives false.
            this.orientation = strings[9].toBoolean()
            this.content = strings[10]
        } else if (strings.size == 8) {
            strings[0].toIntOrNull()?.let { this.bookId = it }
            strings[1].toIntOrNull()?.let { this.sectionId = it }
            strings[2].toIntOrNull()?.let { this.chapterId = it }
            strings[3].toIntOrNull()?.let { this.pageId = it }
            strings[4].toIntOrNull()?.let { this.backgroundId = it }
            strings[5].toIntOrNull()?.let { this.fontSize = it }
            strings[6].toIntOrNull()?.let { this.fontFace = it }
            this.orientation = strings[7].toBoolean()
        }
    }
}
