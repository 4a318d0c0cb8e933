/*
 * Holds one search hit: the matched line plus its section and chapter position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

data class BookSearchData(
    val sectionTitle : String,
    val chapterTitle : String,
    val lineContent : String,
    val sectionIndex : Int,
    val chapterIndex : Int
)
