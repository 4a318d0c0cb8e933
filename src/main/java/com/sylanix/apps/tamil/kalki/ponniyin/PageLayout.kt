/*
 * Page colour schemes keyed by stored integers; of(7) returns null, since no scheme has that
 * value.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

enum class PageLayout(val value : Int) {
    Day(0),
    Night(1),
    Sepia(2),
    DarkGrey(3),
    LiteGrey(4),
    Green(5),
    ClassicPaper(6);

    companion object {
        fun of(value: Int) = values().find { it.value == value }
    }
}
