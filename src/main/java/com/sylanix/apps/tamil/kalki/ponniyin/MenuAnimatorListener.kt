/*
 * When autoHide is set, the reader menu is hidden again once its animation ends; start, repeat and
 * cancel events do nothing.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.animation.Animator

internal class MenuAnimatorListener(private val autoHide: Boolean,
                                    private val activity: BookReaderActivity) : Animator.AnimatorListener {

    override fun onAnimationEnd(animation: Animator?) {
        if (autoHide) {
            activity.hideMenu(750)
        }
    }

    override fun onAnimationCancel(animation: Animator?) = Unit

    override fun onAnimationRepeat(animation: Animator?) = Unit

    override fun onAnimationStart(animation: Animator?) = Unit
}
