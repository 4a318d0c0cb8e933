/*
 * Header tag whose text is also passed up as the BMLTag script.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

data class BMLHeader(var header:String) : BMLTag(header)
