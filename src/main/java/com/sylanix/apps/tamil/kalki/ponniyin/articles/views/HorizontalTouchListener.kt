/*
 * Records where a touch starts and compares horizontal with vertical travel on each move, to
 * decide whether the parent may intercept. It only steers the parent and never takes events
 * itself.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.views

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps a horizontal drag inside the nested list, so the vertical list around it doesn't take it.
 */
class HorizontalTouchListener(private val recyclerView: RecyclerView) : RecyclerView.OnItemTouchListener {

    /**
     * Set on ACTION_DOWN and read by every later ACTION_MOVE of the same gesture.
     */
    private var startX = 0f
    private var startY = 0f

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = e.x
                startY = e.y
                // Interception is blocked from the first down, so the parent cannot take the
                // gesture before a move shows its direction.
                recyclerView.parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Ties count as vertical: a move of 10 right and 10 down hands interception back
                // to the parent.
                val horizontal = Math.abs(e.x - startX) > Math.abs(e.y - startY)
                recyclerView.parent.requestDisallowInterceptTouchEvent(horizontal)
            }
        }
        // Returning false leaves every event with the nested list's own scrolling.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
