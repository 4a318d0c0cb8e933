/*
 * Element that carries text and its size, plus color and position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

class TextElement(val text:String, val textSize:Float, color: Int, pointX: Float, pointY: Float) :
    Element(color, pointX, pointY) {
}
