/*
 * Dialog with a title, a message and a single OK button. Tapping OK dismisses the dialog and then
 * runs the caller's handler.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView

import com.sylanix.apps.tamil.kalki.ponniyin.R

class MessageDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_message) {

    fun setDialog(title: String, message: String, handler: () -> Unit) {

        findViewById<TextView>(R.id.titleTxt).text = title
        findViewById<TextView>(R.id.messageTxt).text = message
        findViewById<Button>(R.id.okBtn).setOnClickListener {
            dismiss()
            handler()
        }
    }
}
