/*
 * Configurable dialog whose title, message and up to two buttons are each optional. A null
 * argument leaves that view as the layout defines it. Each button pair holds its label and the
 * click action, which runs after the dialog is dismissed.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.widget.Button
import android.widget.TextView

import com.sylanix.apps.tamil.kalki.ponniyin.R

class CustomDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_custom) {

    fun setDialog(
        title: String? = null, message: String? = null,
        btn1: Pair<String, () -> Unit>? = null, btn2: Pair<String, () -> Unit>? = null
    ) {

        title?.let {
            findViewById<TextView>(R.id.titleDialogTxt).text = it
        }

        message?.let {
            findViewById<TextView>(R.id.descDialogTxt).text = it
        }

        // a single button goes in the middle slot
        if (arrayOf(btn1, btn2).count { it != null } == 1) {
            btn1?.let {
                prepareButton(findViewById<Button>(R.id.maybeDialogBtn), it.first, it.second)
            }
            btn2?.let {
                prepareButton(findViewById<Button>(R.id.maybeDialogBtn), it.first, it.second)
            }
        } else {
            btn1?.let {
                prepareButton(findViewById<Button>(R.id.btn_dialog_ok), it.first, it.second)
            }
            btn2?.let {
                prepareButton(findViewById<Button>(R.id.btn_dialog_cancel), it.first, it.second)
            }
        }
    }
}
