/*
 * Starts playback once the fragment's MediaPlayer has finished preparing. It sets the seek bar and
 * the total-length label from the duration, starts playing, applies the speed, and resumes from
 * the position saved for the current article's audio id. It then starts the progress handler,
 * marks the state as playing, keeps the screen on and hides the buffering animation. Last, it adds
 * a completion listener that clears the saved position. It works on fragment.mediaPlayer, not on
 * the mp argument.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.media.MediaPlayer
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.milliSecondsToMinutesAndSeconds

class MediaPlayerPreparedListener(private val fragment: CategoryFragment): MediaPlayer.OnPreparedListener  {
    override fun onPrepared(mp: MediaPlayer) {
        // The max is the duration in milliseconds, so positions on the bar are milliseconds too.
        fragment.view!!.findViewById<SeekBar>(R.id.media_player_seek_bar).max = fragment.mediaPlayer!!.duration
        fragment.view!!.findViewById<TextView>(R.id.article_home_media_player_total_length).text = (fragment.mediaPlayer!!.duration).milliSecondsToMinutesAndSeconds()
        fragment.mediaPlayer?.start()
        fragment.setPlayBackSpeed()
        // The saved timing is looked up by audioFileId. If the article or its id is null, this
        // throws.
        fragment.mediaPlayer?.seekTo(fragment.app.getLastPlayedTiming(fragment.articles[fragment.currentArticlePosition]?.audioFileId!!))
        // The handler is only activated and the icon switched when it is not already running, so a
        // second prepare does not start a second handler.
        if (!fragment.isMediaPlayerHandlerRunning){
            fragment.mediaPlayerPlayBtn?.setImageResource(R.drawable.ic_media_player_playing_speaker)
            fragment.activateHandler(true)
        }
        fragment.mediaPlayerState = fragment.MEDIA_PLAYER_PLAYING
        fragment.refreshMediaPlayerArticles()
        fragment.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        fragment.showOrHideBufferingAnimation(false)
        fragment.mediaPlayer?.setOnCompletionListener(object: MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                // Resetting the saved timing to 0 makes the next play of this article start from
                // the beginning instead of from its end.
                fragment.app.setLastPlayedTiming(fragment.articles[fragment.currentArticlePosition]?.audioFileId!!, 0)
                fragment.onMediaCompleted()
            }
        })
    }
}
