/*
 * Paragraph tag; script gets paraText at construction, and later changes to paraText don't reach
 * it.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

data class BMLPara(var paraText: String): BMLTag(paraText)
