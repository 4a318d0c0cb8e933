/*
 * A full-screen, transparent, non-cancelable walkthrough of eight pages. `onCreate` sizes the
 * window to the display, and `onWindowFocusChanged` repeats that sizing. `setDialog` attaches the
 * close control and a pagination button whose closure holds the current page. Each press advances
 * the counter, updates the label and swaps the hint images and text, relying on pages advancing
 * one at a time. Both the close control and the final press dismiss the dialog and then run the
 * caller's handler.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.buttonPress
import com.sylanix.apps.tamil.kalki.ponniyin.clickAnimation

class TourDialog(private val activity: Activity): Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before `super.onCreate` and `setContentView`, because Android rejects
        // window feature requests once content has been added.
        window?.requestFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tour)
        // A transparent window background lets only the layout's own drawing show, without the
        // default dialog frame.
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

        // stretch the dialog to the full screen size
        val window = window
        window?.let {
            val params = WindowManager.LayoutParams()
            params.copyFrom(window.attributes)
            // Width and height come from the current display metrics in pixels, for example 1080
            // by 2340.
            params.width = context.resources.displayMetrics.widthPixels
            params.height = context.resources.displayMetrics.heightPixels

            window.attributes = params
            window.setGravity(Gravity.CENTER)
        }

        // Back presses and outside taps are ignored, so the tour ends only through the close
        // control or the last page.
        setCancelable(false)
    }

    override fun show() {
        // Showing is skipped while the activity is finishing, so no dialog window is attached to
        // an activity that is going away.
        if (!activity.isFinishing) {
            super.show()
        }
    }

    fun setDialog(dismissHandler: () -> Unit) {

        findViewById<TextView>(R.id.closeBtn).clickAnimation(context) {
            dismiss()
            dismissHandler()
        }

        // The page counter lives only in this closure, starting at 0 for the layout's initial
        // page; each `setDialog` call starts a fresh counter.
        var pagination = 0

        findViewById<Button>(R.id.paginationBtn).buttonPress(context) {

            // The counter is incremented before it is checked, so the first press moves to page
            // index 1.
            pagination++
            if (pagination == 8) {
                // Reaching 8 means the press came from the last page, labeled "8 of 8" with the
                // FINISH button, so the tour closes instead of showing a ninth page.
                dismiss()
                dismissHandler()

                return@buttonPress
            }

            // The label is one-based: a pagination value of 1 shows "2 of 8".
            findViewById<TextView>(R.id.paginationTextView).text = "${pagination + 1} of 8"

            when(pagination) {
                1 -> {
                    // Page Swipe Hint in Page Middle
                    findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hand_left))
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_next_page)
                }
                2 -> {
                    // Page Swipe Hint in Page Middle
                    findViewById<ImageView>(R.id.hintImage).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.hand_right))
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_swipe_to_previous_page)
                }
                // From this page on, the shared hint image is hidden, and each page shows one menu
                // hint while hiding the one the previous page showed.
                3 -> {
                    // Nav Menu Hint
                    findViewById<ImageView>(R.id.hintImage).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.hintMenuNavDrawer).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_menu_click_message)
                }
                4 -> {
                    // Search Hint
                    findViewById<ImageView>(R.id.hintMenuNavDrawer).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.hintMenuSearch).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_search_book_message)
                }
                5 -> {
                    // Bookmark Hint
                    findViewById<ImageView>(R.id.hintMenuSearch).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.hintMenuBookmark).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_bookmark_message)
                }
                6 -> {
                    // Orientation Change Hint
                    findViewById<ImageView>(R.id.hintMenuBookmark).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.hintMenuRotate).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_orientation_message)
                }
                7 -> {
                    // Color Theme Change Hint
                    findViewById<ImageView>(R.id.hintMenuRotate).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.hintMenuTools).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.hintDescTextView).text = context.resources.getString(R.string.tour_change_color_message)

                    // The button is relabeled only on the last page; the next press reaches the
                    // pagination == 8 branch.
                    findViewById<Button>(R.id.paginationBtn).text = "FINISH"
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Re-applies the full-display size each time focus returns, so the window follows the
        // display metrics current at that moment; the steps match `onCreate`.
        if (hasFocus) {
            val window = window
            window?.let {
                val params = WindowManager.LayoutParams()
                params.copyFrom(window.attributes)
                params.width = context.resources.displayMetrics.widthPixels
                params.height = context.resources.displayMetrics.heightPixels

                window.attributes = params
                window.setGravity(Gravity.CENTER)
            }
        }
    }
}
