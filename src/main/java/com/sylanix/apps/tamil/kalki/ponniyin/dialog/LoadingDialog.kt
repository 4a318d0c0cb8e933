/*
 * Indeterminate loading dialog that shows a title and message beside a spinner tinted with the
 * dark primary color.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.sylanix.apps.tamil.kalki.ponniyin.R

class LoadingDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_loading) {

    fun setDialog(title: String, message: String) {
        // tint the spinner
        val drawable = findViewById<ProgressBar>(R.id.progressBarDialog).indeterminateDrawable.mutate()
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN)
        findViewById<ProgressBar>(R.id.progressBarDialog).progressDrawable = drawable
        findViewById<TextView>(R.id.titleDialogTxt).text = title
        findViewById<TextView>(R.id.descDialogTxt).text = message
    }

}
