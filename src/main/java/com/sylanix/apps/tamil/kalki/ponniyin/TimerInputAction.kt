/*
 * Converts the hours and minutes chosen in the timer dialog into milliseconds. When the result is
 * positive, it arms the sleep timer through shared top-level state and the activity's timer view.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.widget.Toast
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.AudioBookMediaPlayerTimerDialog

// Starts the sleep timer with the hours and minutes entered in the dialog
internal class TimerInputAction(
    private val dialog: AudioBookMediaPlayerTimerDialog,
    private val activity: AudioBookMediaPlayerActivity
) : () -> Unit {
    override fun invoke() {
        // For example, 1 h 30 min gives (60 + 30) * 60 * 1000 = 5,400,000 ms.
        val input = (dialog.inputHrs * 60 + dialog.inputMins) * 60 * 1000
        if (input <= 0) {
            activity.showMessage(
                title = "மன்னிக்கவும்!",
                message = "குறைந்தது 2 நிமிடத்தைத் தேர்வுசெய்க.",
                action = TimerInputNoOpAction
            )
        } else {
            try {
                // Resets the played time so the new limit is measured from zero.
                audioBookMediaPlayerTotalPlayedTime = 0
                isAudioBookMediaPlayerTimerActive = true
                audioBookMediaPlayerEndTimer = input
                activity.showTimerView()
                // input / 60000 turns the milliseconds back into whole minutes for the toast, so
                // 5,400,000 shows as 90.
                Toast.makeText(
                    activity.applicationContext,
                    "மீடியா பிளேயர் இன்னும் ${input / 60000}நிமிடத்தில் நிறுத்தப்பட்டு விடும்.",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                log(e.toString())
            }
        }
    }
}
