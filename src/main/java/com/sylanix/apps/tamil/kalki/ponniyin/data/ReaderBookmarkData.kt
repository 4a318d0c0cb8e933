/*
 * Keeps a reader's saved position and display settings. setData parses them from a "~"-separated
 * preference string, and setValuesToIntent copies them into Intent extras. The defaults (bookId
 * -1; section, chapter and page 1) stay in place for any field that fails to parse.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import android.content.Intent

@Suppress("SpellCheckingInspection")
class ReaderBookmarkData {
    var backgroundId = 0
    var fontFace = 0
    var fontSize = 0
    var orientation = false
    var bookId = -1
    var sectionId = 1
    var sectionTitle = ""
    var chapterId = 1
    var chapterTitle = ""
    var pageId = 1
    var content = ""

    /**
     * Writes only the position and display fields under fixed extra keys; sectionTitle,
     * chapterTitle and content are not passed.
     */
    fun setValuesToIntent(intent: Intent) {
        intent.putExtra("BookId", bookId)
        intent.putExtra("SectionId", sectionId)
        intent.putExtra("ChapterId", chapterId)
        intent.putExtra("PageId", pageId)
        intent.putExtra("BackgroundId", backgroundId)
        intent.putExtra("FontSize", fontSize)
        intent.putExtra("FontFace", fontFace)
        intent.putExtra("ScreenOrientation", orientation)
    }


    // Accepts either the older 8-field or the newer 11-field "~"-separated format
    fun setData(pref: String) {
        // Any other part count leaves every field unchanged; for example, an empty string splits
        // into one part.
        val list = pref.split("~")
        when (list.size) {
            8 -> {
                // Each number is applied only if it parses, so "7~abc~…" sets bookId to 7 and
                // keeps sectionId as it was.
                list[0].toIntOrNull()?.let {
                    bookId = it
                }
                list[1].toIntOrNull()?.let {
                    sectionId = it
                }
                list[2].toIntOrNull()?.let {
                    chapterId = it
                }
                list[3].toIntOrNull()?.let {
                    pageId = it
                }
                list[4].toIntOrNull()?.let {
                    backgroundId = it
                }
                list[5].toIntOrNull()?.let {
                    fontSize = it
                }
                list[6].toIntOrNull()?.let {
                    fontFace = it
                }
                // toBoolean gives true only for "true" in any letter case; any other text gives
                // false.
                orientation = list[7].toBoolean()
            }
            // The newer layout inserts a title after the section id and another after the chapter
            // id, shifting later indexes by two.
            11 -> {
                list[0].toIntOrNull()?.let {
                    bookId = it
                }
                list[1].toIntOrNull()?.let {
                    sectionId = it
                }
                sectionTitle = list[2]
                list[3].toIntOrNull()?.let {
                    chapterId = it
                }
                chapterTitle = list[4]
                list[5].toIntOrNull()?.let {
                    pageId = it
                }
                list[6].toIntOrNull()?.let {
                    backgroundId = it
                }
                list[7].toIntOrNull()?.let {
                    fontSize = it
                }
                list[8].toIntOrNull()?.let {
                    fontFace = it
                }
                orientation = list[9].toBoolean()
                // A "~" inside a title or the content yields more than eleven parts, so the whole
                // string is ignored.
                content = list[10]
            }
        }
    }
}
