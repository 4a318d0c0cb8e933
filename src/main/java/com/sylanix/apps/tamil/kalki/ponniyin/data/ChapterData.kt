/*
 * Holds one chapter's section id, chapter id, name and duration.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

data class ChapterData(val sectionId: Int, val chapterId: Int, val chapterName: String, val chapterDuration: Int)
