/*
 * Dialog offering three actions, rate, mail and other apps, each bound to its own button. A tap
 * dismisses the dialog and then runs the matching handler. setDialog needs the layout already set,
 * so call it after onCreate.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.widget.Button

import com.sylanix.apps.tamil.kalki.ponniyin.R

class HelpUsDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_help_us) {

    fun setDialog(rateNowHandler: () -> Unit, mailNowHandler: () -> Unit, moreAppsHandler: () -> Unit) {
        findViewById<Button>(R.id.rateNowDialogBtn).setOnClickListener {
            dismiss()
            rateNowHandler()
        }
        findViewById<Button>(R.id.mailNowDialogBtn).setOnClickListener {
            dismiss()
            mailNowHandler()
        }
        findViewById<Button>(R.id.otherAppsDialogBtn).setOnClickListener {
            dismiss()
            moreAppsHandler()
        }
    }
}
