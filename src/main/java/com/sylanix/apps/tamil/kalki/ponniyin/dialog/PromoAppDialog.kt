/*
 * Dialog that presents an app promotion from the title, description and image URL given at
 * construction. It has an install button and an image view that acts as cancel. The description
 * scrolls inside its own view, and the image loads through the shared showImage helper.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.showImage

class PromoAppDialog(
    val mContext: Activity,
    val appTitle: String,
    val appDescription: String,
    val appImgUrl: String
) : AppDialog(mContext, R.layout.dialog_promo_app) {

    fun setDialog(okBtnHandler: () -> Unit) {

        findViewById<TextView>(R.id.dialog_promo_app_title).text = appTitle

        findViewById<TextView>(R.id.dialog_promo_app_description).text = appDescription

        findViewById<TextView>(R.id.dialog_promo_app_description).movementMethod =
            ScrollingMovementMethod()

        showImage(mContext, appImgUrl, findViewById<ImageView>(R.id.dialog_promo_app_img))

        // Unlike the other dialogs here, the handler runs before dismiss.
        findViewById<Button>(R.id.btn_promo_install).setOnClickListener {
            okBtnHandler()
            dismiss()
        }

        findViewById<ImageView>(R.id.btn_dialog_cancel).setOnClickListener {
            dismiss()
        }
    }
}
