// Stand-in for Google Play services' Task: an already finished, successful result; listeners are
// told on the main looper.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(val result: TResult) {
    /**
     * Always true here; real tasks can fail.
     */
    val isSuccessful: Boolean
        get() = true

    val exception: Exception?
        get() = null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}
