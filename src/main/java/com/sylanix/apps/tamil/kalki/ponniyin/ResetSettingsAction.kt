/*
 * Writes default reading settings to the reader's private preferences, resetting the position to
 * page 0 of chapter 1. It then shows a confirmation with a callback that opens the last read page.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.content.Context

internal class ResetSettingsAction(private val activity: BookReaderActivity) : () -> Unit {
    override fun invoke() {
        val pref = activity.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putInt("LastReadChapterId", 1)
        editor.putInt("LastReadPageId", 0)
        editor.putInt("LastReadFontSize", DefaultFontSizeIndex)
        editor.putInt("LastReadFontFace", DefaultFontFaceIndex)
        editor.putInt("LastReadBackground", DefaultReadModeIndex)
        editor.putBoolean("LastReadOrientation", DefaultScreenOrientation)
        // apply saves in the background but updates the in-memory values at once, so the callback
        // reads the defaults.
        editor.apply()

        activity.runOnUiThread {
            val title = "Success"
            val message = "Settings have been successfully reset to default."
            activity.showMessage(title, message, false, OpenLastReadPageAction(activity))
        }
    }
}
