/*
 * A chapter held as an ordered, mutable list of pages.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

class ChapterVO  {
    val pages:MutableList<PageVO> = ArrayList<PageVO>()
}
