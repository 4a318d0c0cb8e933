/*
 * Shows a three-choice rating prompt; `setDialog` wires each button to close the dialog and then
 * run its own caller-supplied callback, so one click fires exactly one callback.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.widget.Button
import com.sylanix.apps.tamil.kalki.ponniyin.R

class RateNowDialog(mContext: Activity): AppDialog(mContext, R.layout.dialog_rate_now) {

    fun setDialog(rateNowHandler : () -> Unit, rateLaterHandler : () -> Unit, notRatingHandler : () -> Unit) {

        findViewById<Button>(R.id.rateNowDialogBtn).setOnClickListener {
            // The dialog is dismissed before the callback runs, so the callback can open another
            // screen or dialog with this prompt already gone.
            dismiss()
            rateNowHandler()
        }

        findViewById<Button>(R.id.rateLaterDialogBtn).setOnClickListener {
            dismiss()
            rateLaterHandler()
        }

        findViewById<Button>(R.id.notRatingDialogBtn).setOnClickListener {
            dismiss()
            notRatingHandler()
        }
    }
}
