/*
 * Element that carries a Bitmap in addition to color and position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

import android.graphics.Bitmap

class ImageElement(val image:Bitmap, color: Int, pointX: Float, pointY: Float) : Element(color, pointX, pointY) {
}
