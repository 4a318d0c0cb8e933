/*
 * Callback contract for playing at a position, with an optional nullable ImageView for the play or
 * pause button.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates

import android.widget.ImageView

interface MediaPlayerDelegate {
    fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?)
}
