/*
 * Turns a tap on an app promo row into a click animation on the row's root view, and only when the
 * animation ends passes the promo's id to the launch delegate. The entry is looked up in apps by
 * the holder's adapter position at that moment, so apps must be indexed like the adapter's rows.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchPromoDelegate

internal class AppPromoClickListener(
    val holder: CategoryFragment.AppPromoViewHolder,
    val activity: FragmentActivity?,
    val delegate: LaunchPromoDelegate?,
    val apps: List<Any?>,
    val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.button_click)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // With no delegate the tap still animates but launches nothing.
                if(delegate != null) {
                    delegate.promoClicked((apps[holder.adapterPosition] as CategoryFragment.AppDataPromo).id)
                }
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        rootView.startAnimation(anim)
    }
}
