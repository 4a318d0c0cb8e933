/*
 * Same shape as BMLPara, so code can tell them apart only by type.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

data class BMLParaNewLine(var paraText: String): BMLTag(paraText)
