/*
 * Determinate progress dialog that cannot be cancelled once setDialog runs, with a bar tinted in
 * the primary color. setProgress copies one value into the bar and two text labels.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.kalki.ponniyin.R

class ProgressBarDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_progress_bar) {

    fun setDialog(title: String, message: String) {

        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
        // This overrides the cancelable flag that AppDialog.onCreate sets to true.
        setCancelable(false)
        findViewById<ProgressBar>(R.id.progressBarDialog).progressDrawable.setColorFilter(
            ContextCompat.getColor(activity, R.color.colorPrimary), PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Expects a percentage. For example, 42 shows 42% and 42/100.
     */
    fun setProgress(value: Int) {
        findViewById<ProgressBar>(R.id.progressBarDialog).progress = value
        findViewById<TextView>(R.id.percTextView).text = "$value%"
        findViewById<TextView>(R.id.countTextView).text = "$value/100"
    }
}
