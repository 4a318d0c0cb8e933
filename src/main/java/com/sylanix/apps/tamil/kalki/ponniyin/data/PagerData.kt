/*
 * Holds a title and description, which the overridable set fills from a JSON object's "title" and
 * "desc" strings.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import org.json.JSONObject

open class PagerData {
    var title: String = ""
    var desc: String = ""
    open fun set(jsonObject: JSONObject) {
        title = jsonObject.getString("title")
        desc = jsonObject.getString("desc")
    }
}
