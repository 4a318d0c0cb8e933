/*
 * Builds a book record from a JSON object and answers keyword searches against its text. set lets
 * PagerData fill its fields first, then reads the book's own keys. hasKeyword matches a word
 * against the inherited title and desc plus tags and comments, ignoring case.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import com.sylanix.apps.tamil.kalki.ponniyin.getStringArray
import org.json.JSONObject
import java.util.Locale

data class BookData(
    var id : Int = 0,
    var downloadSize : Int = 0,
    var published : String = "",
    var price : String = "",
    var author : String = "",
    var isAudioBook : Boolean = false,
    var tags : Array<String> = arrayOf(),
    var comments : Array<String> = arrayOf(),
) : PagerData() {

    override fun set(jsonObject: JSONObject) {
        super.set(jsonObject)
        id = jsonObject.getInt("id")
        downloadSize = jsonObject.getInt("size")
        published = jsonObject.getString("published")
        price = jsonObject.getString("price")
        author = jsonObject.getString("author")
        // A missing "audio" key gives false instead of throwing.
        isAudioBook = jsonObject.has("audio") && jsonObject.getBoolean("audio")
        tags = jsonObject.getStringArray("tags")
        comments = jsonObject.getStringArray("comments")
    }

    fun hasKeyword(word: String) : Boolean {
        val key = word.lowercase(Locale.getDefault())
        if (title.lowercase(Locale.getDefault()).contains(key))
            return true
        if (desc.lowercase(Locale.getDefault()).contains(key))
            return true
        // Joining with spaces lets a key that contains a space match across neighbouring tags,
        // e.g. "war peace" against tags war and peace.
        if (tags.joinToString(" ").lowercase(Locale.getDefault()).contains(key))
            return true
        if (comments.joinToString(" ").lowercase(Locale.getDefault()).contains(key))
            return true
        return false
    }

}
