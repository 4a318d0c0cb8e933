/*
 * Treats the end of the timer button animation as a toggle. If the shared
 * isAudioBookMediaPlayerTimerActive flag is set, it clears the flag, hides the countdown progress
 * bar and remaining-time text, restores the timer icon and shows a short toast. Otherwise it asks
 * the activity to open the timer input dialog.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

// Toggles the sleep timer once the timer button animation ends
class TimerAnimationListener(private val activity: AudioBookMediaPlayerActivity) :
        Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }
    override fun onAnimationEnd(animation: Animation?) {
        // This top-level flag is shared with TimerInputAction, which sets it when a timer starts.
        if (isAudioBookMediaPlayerTimerActive) {
            isAudioBookMediaPlayerTimerActive = false
            activity.findViewById<ProgressBar>(R.id.view_timer_progress).visibility =
                View.GONE
            activity.findViewById<TextView>(R.id.view_timer_time_remaining_txt).visibility =
                View.GONE
            activity.findViewById<ImageView>(R.id.view_timer_image_view).visibility =
                View.VISIBLE
            Toast.makeText(
                activity.applicationContext,
                "Timer Offed",
                Toast.LENGTH_SHORT
            ).show()
        } else activity.showTimerInputDialog()
    }
    override fun onAnimationRepeat(animation: Animation?) {
    }
}
