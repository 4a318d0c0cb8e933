/*
 * Plays the button click animation on a book preview's root view and, once it finishes, tells the
 * launch delegate which book of the category was tapped, identified by its adapter position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.data.CategoryData
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchBookDelegate

internal class BookPreviewClickListener(
    val holder : CategoryFragment.BookPreviewViewHolder,
    val activity: FragmentActivity?,
    val delegate: LaunchBookDelegate,
    val category: CategoryData,
    val rootView: View
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.button_click)
        // Captured before the animation starts; the callback below closes over this value rather
        // than asking the holder again.
        val position = holder.adapterPosition
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            // Position is read when the click lands, so a holder recycled during the animation
            // still opens the tapped book.
            override fun onAnimationEnd(animation: Animation?) {
                delegate.bookClicked(category, position)
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        // The delegate call waits for this animation to finish, so the book opens only after the
        // click feedback has played.
        rootView.startAnimation(anim)
    }
}
