/*
 * Callback contract for a clicked article, passing its id, a search string and an ArticleType.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates

import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType

interface ArticleHomeDelegate {

    fun articleClicked(id: Int, searchString: String, type: ArticleType)
}
