/*
 * Acts as a String-to-Unit callback that, given a search keyword, opens ArticlesListActivity for
 * ArticlesLatestFragment.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity

internal class ArticlesLatestKeywordHandler(
    private val fragment: ArticlesLatestFragment,
    private val activity: FragmentActivity
) : Function1<String, Unit> {
    override fun invoke(keyword: String) {
        val intent = Intent(activity, ArticlesListActivity::class.java)
        intent.putExtra("KEYWORD", keyword)
        intent.putExtra("TYPE", ArticleType.Type8.value)
        // The fragment's launcher handles the result when the list activity returns.
        fragment.startActivityForResult.launch(intent)
    }
}
