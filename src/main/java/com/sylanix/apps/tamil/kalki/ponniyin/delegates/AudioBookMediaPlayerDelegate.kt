/*
 * Callbacks a player uses to report buffering and elapsed milliseconds, and to request UI
 * refreshes, a toast or an ad.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.delegates

interface AudioBookMediaPlayerDelegate {

    fun updateBufferingStatus(milliSeconds: Int)

    fun updateTotalTime()

    fun updateOnGoingTime(milliseconds: Int)

    fun updatePlayButton()

    fun updateRecyclerViewAdapter()

    fun updatePlaybackSpeedButton()

    fun updateTimerStatus()

    fun showToast(message: String)

    fun showAdAfterChapter()

}
