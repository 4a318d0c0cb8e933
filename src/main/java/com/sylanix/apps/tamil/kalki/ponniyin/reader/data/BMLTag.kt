/*
 * Common base for the BML tags; each subclass passes its key text as script.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

open class BMLTag(var script:String) {
}
