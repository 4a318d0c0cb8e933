/*
 * Base for drawable items: a color and an x/y position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

open class Element(val color:Int, val pointX:Float, val pointY:Float) {
}
