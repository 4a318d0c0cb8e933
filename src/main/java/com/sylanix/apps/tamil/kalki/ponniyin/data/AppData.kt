/*
 * A pager entry that carries an app id and an image URL. set runs the base PagerData.set first,
 * then reads the "app_id" and "img" keys.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.data

import org.json.JSONObject

data class AppData(var appId: String = "",
                   var appImgURL: String = ""): PagerData() {

    override fun set(jsonObject: JSONObject) {
        super.set(jsonObject)
        appId = jsonObject.getString("app_id")
        appImgURL = jsonObject.getString("img")
    }
}
