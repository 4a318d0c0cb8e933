/*
 * Section id and title; the chapter lists sit outside the constructor, so equals and copy ignore
 * them.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

@Suppress("SpellCheckingInspection")
data class SectionMeta(val id: Int, val title: String) {
    val chapters: MutableList<String> = mutableListOf()
    val audioChapters: MutableList<ChapterData> = mutableListOf()
}
