/*
 * Turns one JSON object from the articles feed into a flat holder whose filled fields depend on
 * the ArticleType given at construction. setData branches on that type and copies only the keys
 * that branch reads, leaving every other field null. The Type100 branch also searches the content
 * array for an author and reformats the creation date. Callers build the object with its type
 * first, then call setData with the matching JSON object.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.models

import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.getDisplayStringWithSlash
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The type cannot change after construction, so an instance only parses one kind of entry; setData
 * copies its numeric value into articleType.
 */
class ArticlesData(type: ArticleType) {

    var articleId: Int? =  null
    var articleType: Int? = null
    var title: String? = null
    var shortDesc: String? = null
    var bannerImgUrl: String? = null
    var thumbNailUrl: String? = null
    var categoryId1: Int? = null
    var categoryId2: Int? = null
    var categoryId3: Int? = null
    var categoryId4: Int? = null
    var keyword: String? =  null
    var audioURL: String?= null
    var audioLength: Int?= null
    var audioFileId: Int?= null
    /**
     * Set only by the Type5 branch, which stores the nested articles array as it is instead of
     * single-article fields.
     */
    var articleArray: JSONArray? = null
    /**
     * Set only by the Type100 branch, like authorName and articlePublishedDate.
     */
    var articleViewsCount:String? = null
    var articleLikeCount:String? = null
    var articleDisLikeCount:String? = null
    var authorName:String? = null
    var articlePublishedDate:String? = null

    val type = type

    // Index of the first content entry that holds the given key, or null if none does
    private fun getContentIndex(articleContentArray: JSONArray, key:String):Int? {
        val size=articleContentArray.length()

        // Example: content [{"text":…},{"author_name":…}] with key author_name returns 1; an empty
        // array gives the empty range 0..-1, skips the loop and returns null.
        for (index in 0..size - 1){
            if (articleContentArray.getJSONObject(index).has(key)) {
                    return index
            }

        }
        return null
    }

    /**
     * Each get call throws JSONException when its key is absent, so a missing key stops the branch
     * with the fields read before it already assigned.
     */
    fun setData(jsonObject: JSONObject) {


        // Assigned before the branch, so even types that fall to else still carry their numeric
        // type.
        articleType = type.value
        when(type) {

            ArticleType.Type1 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")

            }
            ArticleType.Type2 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")

            }
            // Type3 and Type12 share one parse; image_url goes to bannerImgUrl here but to
            // thumbNailUrl for Type4.
            ArticleType.Type3,ArticleType.Type12 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                bannerImgUrl = jsonObject.getString("image_url")
            }
            ArticleType.Type4 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                thumbNailUrl = jsonObject.getString("image_url")
            }
            ArticleType.Type5 -> {
                articleArray = jsonObject.getJSONArray("articles")
            }
            ArticleType.Type6 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
            }
            ArticleType.Type7 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
            }
            ArticleType.Type8 -> {
                // Keyword entries read no id, so articleId stays null for Type8.
                keyword = jsonObject.getString("keyword")
                title = jsonObject.getString("title")
            }


            ArticleType.Type11 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                thumbNailUrl = jsonObject.getString("thumbnail_url")
            }
            ArticleType.Type13 -> {
                // Type13 reads only four category ids; title and articleId stay null.
                categoryId1 = jsonObject.getInt("id_1")
                categoryId2 = jsonObject.getInt("id_2")
                categoryId3 = jsonObject.getInt("id_3")
                categoryId4 = jsonObject.getInt("id_4")
            }
            ArticleType.Type14 -> {
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                bannerImgUrl = jsonObject.getString("image_url")
            }
            ArticleType.Type15 -> {
                title = jsonObject.getString("title")
                bannerImgUrl = jsonObject.getString("image_url")
                audioLength = jsonObject.getInt("audio_length")
                audioURL = jsonObject.getString("audio_url")
                // The JSON id goes to audioFileId rather than articleId, so articleId stays null
                // for Type15.
                audioFileId = jsonObject.getInt("id")
            }
            ArticleType.Type100 -> {

                var articleContentArray=jsonObject.getJSONArray("content")
                // Null when no content entry has author_name; the let below then leaves authorName
                // null.
                val index=getContentIndex(articleContentArray,"author_name")
                articleId = jsonObject.getInt("id")
                title = jsonObject.getString("title")
                shortDesc = jsonObject.getString("short_desc")
                thumbNailUrl = jsonObject.getString("thumbnail_url")
                articleViewsCount = jsonObject.getString("viewed")
                articleLikeCount = jsonObject.getString("likes")
                articleDisLikeCount = jsonObject.getString("dislikes")
                authorName = index?.let {
                    jsonObject.getJSONArray("content")
                        .getJSONObject(it).getString("author_name")
                }


                // parse(String) reads only the leading yyyy-MM-dd part, so any time text after the
                // day is ignored, while a value that does not start with such a date throws
                // ParseException.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd")
                val date = inputFormat.parse(jsonObject.getString("createdAt"))
                articlePublishedDate = if (date != null) getDisplayStringWithSlash(date) else null




            }
            else -> {
                // Any type not listed above leaves every field null except articleType.
                articleId = null
            }

        }


    }
}
