/*
 * A page keeps its commands and its graphic elements in two separate lists.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

import com.sylanix.apps.tamil.kalki.ponniyin.CommandType

class PageVO {
    val commands: MutableList<CommandVO> = ArrayList<CommandVO>()
    val graphicElements: MutableList<Element> = ArrayList<Element>()

    /**
     * Takes the text first, but CommandVO is built with the type first.
     */
    fun addCommand(text: String, type: CommandType) {
        commands.add(CommandVO(type, text))
    }

}
