/*
 * Pairs a CommandType with its script text; equality compares both.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

import com.sylanix.apps.tamil.kalki.ponniyin.CommandType

data class CommandVO(var type: CommandType, var script: String)
