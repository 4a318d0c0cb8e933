/*
 * Holds a category and its pages; set reads only name and desc, leaving pageData untouched.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import org.json.JSONObject

data class CategoryData(
    var title : String = "",
    var desc : String = "",
    val pageData : MutableList<PagerData> = mutableListOf()
) {

    fun set(jsonObject: JSONObject) {
        title = jsonObject.getString("name")
        desc = jsonObject.getString("desc")
    }

}
