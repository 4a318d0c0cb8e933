// Stand-in for Google Play services' OnCompleteListener: told when a Task has finished.
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
