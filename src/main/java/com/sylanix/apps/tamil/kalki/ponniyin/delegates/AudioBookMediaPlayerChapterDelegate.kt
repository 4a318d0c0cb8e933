/*
 * Callback through which a chapter list reports which row position was tapped.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.delegates

interface AudioBookMediaPlayerChapterDelegate {

    fun onClickChapter(adapterPosition: Int)
}
