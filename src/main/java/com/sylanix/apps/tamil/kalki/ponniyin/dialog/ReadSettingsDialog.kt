/*
 * Hosts the reader's display settings: three spinners for font size, font face and background
 * mode, plus a brightness seek bar. `setDialog` restores the current spinner positions and wires
 * the close button. `setHandlers` forwards each later selection to the caller as a position index.
 * `setBrightness` seeds the seek bar and reports the user's drags. What each index means is left
 * entirely to the caller; this class only passes positions through.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import com.sylanix.apps.tamil.kalki.ponniyin.R

class ReadSettingsDialog(mContext: Activity): AppDialog(mContext, R.layout.dialog_read_settings) {

    fun setDialog(fontSizeIndex: Int, fontFaceIndex: Int, backgroundIndex: Int) {
        setCancelable(true)

        findViewById<Button>(R.id.closeDialogBtn).setOnClickListener {
            dismiss()
        }

        // Passing false skips the selection animation; each index must be a valid position in that
        // spinner's adapter.
        findViewById<Spinner>(R.id.spinnerFontSize).setSelection(fontSizeIndex, false)
        findViewById<Spinner>(R.id.spinnerFontFace).setSelection(fontFaceIndex, false)
        findViewById<Spinner>(R.id.spinnerMode).setSelection(backgroundIndex, false)
    }

    fun setHandlers(fontSizeHandler: (fontSizeIndex: Int) -> Unit, fontFaceHandler: (fontFaceIndex: Int) -> Unit, backgroundHandler: (backgroundIndex: Int) -> Unit) {

        // A spinner can report its current item to a newly set listener once it is laid out, so
        // each handler may receive the index that `setDialog` already restored.
        findViewById<Spinner>(R.id.spinnerFontSize).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onItemSelected(aView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Only the position is forwarded; the id and the view are ignored, so the caller
                // maps the position to a setting.
                fontSizeHandler(pos)
            }

            override fun onNothingSelected(view: AdapterView<*>) {}
        }

        findViewById<Spinner>(R.id.spinnerFontFace).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onItemSelected(aView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                fontFaceHandler(pos)
            }

            override fun onNothingSelected(view: AdapterView<*>) {}
        }

        findViewById<Spinner>(R.id.spinnerMode).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {

            override fun onItemSelected(aView: AdapterView<*>, view: View?, pos: Int, id: Long) {
                backgroundHandler(pos)
            }

            override fun onNothingSelected(view: AdapterView<*>) {}
        }
    }

    fun setBrightness(progress: Int, handler: (value: Int) -> Unit, permissionHandler: () -> Unit) {

        findViewById<SeekBar>(R.id.seekbarBrightness).progress = progress

        findViewById<SeekBar>(R.id.seekbarBrightness).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {

                // Changes not made by touch, such as programmatic progress updates, are filtered
                // out, so only user drags reach the handler.
                if (fromUser) {

                    handler(progressValue)
                }
            }

            // Runs once per finished drag, after the intermediate values were already sent to
            // handler, so the permission step happens at the end of each gesture.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                permissionHandler()
            }
        })
    }
}
