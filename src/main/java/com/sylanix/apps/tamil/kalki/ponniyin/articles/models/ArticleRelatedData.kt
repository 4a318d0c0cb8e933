/*
 * Holds one related-article entry: setData copies the id, title, thumbnail path and publish date
 * from a JSON object, and org.json's getters throw JSONException when any of these keys is
 * missing.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.models

import org.json.JSONObject

class ArticleRelatedData {

    var relevanceId: Int? =  null
    var relevanceTitle: String? =  null
    var relevanceThumbnailUrl: String? =  null
    var relevanceDateOfPublish: String? =  null

    fun setData(jsonObject: JSONObject) {

        relevanceId = jsonObject.getInt("id")
        relevanceTitle = jsonObject.getString("title")
        relevanceThumbnailUrl = jsonObject.getString("thumbnail_url")
        relevanceDateOfPublish = jsonObject.getString("date_of_publish")

    }

}
