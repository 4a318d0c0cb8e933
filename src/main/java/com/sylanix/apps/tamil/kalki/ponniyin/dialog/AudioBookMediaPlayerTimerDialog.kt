/*
 * Dialog that lets the user pick an hour count and a minute count from two spinners, then hands
 * control back through a callback when OK is pressed. setDialog looks up views in the layout that
 * onCreate sets, so it must run after onCreate. Spinner selections are copied into inputHrs and
 * inputMins, which the caller reads from inside the callback.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner

import com.sylanix.apps.tamil.kalki.ponniyin.R

class AudioBookMediaPlayerTimerDialog(mContext: Activity) :
    AppDialog(mContext, R.layout.layout_audio_book_timer) {

    /**
     * These are the selectable values. A spinner position indexes straight into these lists, so
     * their order is the order shown.
     */
    val hrs = arrayListOf(0, 1, 2, 3, 4, 5, 6)
    val mins = arrayListOf(0, 2, 5, 10, 15, 20, 30, 35, 40, 45, 50, 55)

    /**
     * These hold the latest selection and start at 0 until a spinner reports one. For example,
     * picking position 3 in the minute spinner sets inputMins to 10.
     */
    var inputHrs = 0
    var inputMins = 0

    fun setDialog(starttimerHandler: () -> Unit) {

        val arrayAdapterHrs = ArrayAdapter<Int>(context, android.R.layout.simple_spinner_item, hrs)
        arrayAdapterHrs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.dialog_audio_book_media_player_timer_hrs_input).adapter =
            arrayAdapterHrs

        val arrayAdapterMins = ArrayAdapter<Int>(context, android.R.layout.simple_spinner_item, mins)
        arrayAdapterMins.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.dialog_audio_book_media_player_timer_mins_input).adapter =
            arrayAdapterMins

        findViewById<Spinner>(R.id.dialog_audio_book_media_player_timer_hrs_input).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    inputHrs = hrs[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    inputHrs = hrs[0]
                }
            }

        findViewById<Spinner>(R.id.dialog_audio_book_media_player_timer_mins_input).onItemSelectedListener =
            object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    inputMins = mins[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    inputMins = mins[0]
                }
            }

        // The dialog is dismissed before the callback runs, and the callback can then read
        // inputHrs and inputMins.
        findViewById<Button>(R.id.btn_dialog_ok).setOnClickListener {
            dismiss()
            starttimerHandler()
        }

        findViewById<Button>(R.id.btn_dialog_cancel).setOnClickListener {
            dismiss()
        }

    }
}
