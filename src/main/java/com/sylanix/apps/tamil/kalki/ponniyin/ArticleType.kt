/*
 * Wraps numeric article type codes in enum entries; of finds an entry by linear search and returns
 * null for unlisted codes such as 10.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

enum class ArticleType(val value: Int) {
    Type1(1),
    Type2(2),
    Type3(3),
    Type4(4),
    Type5(5),
    Type6(6),
    Type7(7),
    Type8(8),
    Type9(9),
    Type11(11),
    Type12(12),
    Type13(13),
    Type14(14),
    Type15(15),
    Type100(100);

    companion object {
        /**
         * values() builds a new array on every call, so it is cached once here.
         */
        private val values = values()

        fun of(value: Int): ArticleType? {
            for (type in values) {
                if (type.value == value) {
                    return type
                }
            }
            return null
        }
    }
}
