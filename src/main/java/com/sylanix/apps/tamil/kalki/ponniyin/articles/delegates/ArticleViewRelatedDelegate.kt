/*
 * Callback contract that receives only the integer id of a clicked article.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates

interface ArticleViewRelatedDelegate {
    fun articleClicked(id: Int)
}
