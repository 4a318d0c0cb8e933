/*
 * Base dialog that inflates a layout resource and shows it with no title bar on a transparent
 * background. Once it gains focus, its window is widened to 90% of the screen width. Subclasses
 * look up views in that layout and wire buttons through prepareButton. They rely on show refusing
 * to display while the owning activity is finishing.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button

open class AppDialog(protected val activity: Activity, private val resId: Int) : Dialog(activity) {

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window?.let {
                val params = WindowManager.LayoutParams()
                params.copyFrom(it.attributes)
                // For example, a 1080-pixel-wide display gives a 972-pixel-wide dialog.
                params.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
                it.attributes = params
                it.setGravity(Gravity.CENTER)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(resId)
        setCancelable(true)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    protected fun prepareButton(button: Button, title: String, handler: (() -> Unit)? = null) {
        button.visibility = View.VISIBLE
        button.text = title
        button.setOnClickListener {
            dismiss()
            handler?.let { it() }
        }
    }

    override fun show() {
        if (!activity.isFinishing)
            super.show()
    }

}
