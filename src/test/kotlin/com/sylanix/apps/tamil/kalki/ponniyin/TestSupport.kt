package com.sylanix.apps.tamil.kalki.ponniyin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds (background work such as HTTP posts back to it). */
fun waitUntil(millis: Long = 15000, condition: () -> Boolean): Boolean {
    // The deadline uses the wall clock, not the looper clock.
    val until = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    // The condition gets one last check after time runs out.
    return condition()
}

/** Runs the main looper for a while, letting background work arrive. */
fun settle(millis: Long) {
    // The condition never holds, so this always runs the full time.
    waitUntil(millis) { false }
}

/** Saves what the activity's window shows as target/<name>.png (needs GraphicsMode NATIVE). */
fun screenshot(activity: Activity, name: String) {
    val decor = activity.window.decorView
    // The decor must already be laid out, because a zero width or height makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(bitmap))
    // The target folder must exist.
    FileOutputStream(File("target/$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
