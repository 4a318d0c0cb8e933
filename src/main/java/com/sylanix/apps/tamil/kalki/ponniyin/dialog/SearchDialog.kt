/*
 * Collects a search term. `setDialog` fills in the message and the input hint, both with Tamil
 * defaults, and wires cancel to dismiss. On OK, an entry that is too short rewrites the title and
 * description as an error and keeps the dialog open; otherwise the dialog is dismissed and the
 * text is passed to the handler.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.kalki.ponniyin.R

@Suppress("SpellCheckingInspection")
class SearchDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_search) {

    fun setDialog(message: String = "தங்கள் தேடுதல் வார்த்தையை தமிழில் தரவும்.", hint: String = "அன்னை", handler: (search: String) -> Unit) {

        findViewById<TextView>(R.id.descDialogTxt).text = message
        findViewById<EditText>(R.id.searchEditText).hint = hint

        findViewById<Button>(R.id.cancelDialogBtn).setOnClickListener {
            dismiss()
        }

        findViewById<Button>(R.id.okDialogBtn).setOnClickListener {
            // Handling OK Button Click
            val search = findViewById<EditText>(R.id.searchEditText).text.toString()
            // `length` counts UTF-16 characters, so Tamil vowel signs and virama each add one. For
            // example, three typed characters take this branch, and the dialog stays open showing
            // the error text in the dark primary color.
            if (search.length < 4) {

                findViewById<TextView>(R.id.titleDialogTxt).text = context.resources.getString(R.string.search_not_good)
                findViewById<TextView>(R.id.descDialogTxt).text = context.resources.getString(R.string.enter_atleast_four)
                findViewById<TextView>(R.id.descDialogTxt).setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
                return@setOnClickListener
            }

            // Dismissing first means the handler runs with the dialog closed; the text is passed
            // untrimmed.
            dismiss()
            handler(search)
        }
    }
}
