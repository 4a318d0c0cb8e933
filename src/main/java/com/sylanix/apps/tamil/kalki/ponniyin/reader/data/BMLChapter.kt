/*
 * Numbered chapter; its id, as text, becomes the BMLTag script.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.reader.data

data class BMLChapter(val id: Int,
                      var title: String = "",
                      var description: String = "",
                      var pageHeading: String="") : BMLTag(id.toString()) {
    /**
     * Ordered child tags; data-class equality and hashCode ignore this list.
     */
    val contents: MutableList<BMLTag> = ArrayList<BMLTag>()

}
