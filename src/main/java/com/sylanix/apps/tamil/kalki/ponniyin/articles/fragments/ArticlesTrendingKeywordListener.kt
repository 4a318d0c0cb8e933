package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity

/**
 * Acts as a (String) -> Unit callback, so it can be passed directly wherever a keyword handler is
 * expected.
 */
internal class ArticlesTrendingKeywordListener(
    private val fragment: ArticlesTrendingFragment,
    private val activity: FragmentActivity
) :
    (String) -> Unit {

    override fun invoke(keyword: String) {
        val intent = Intent(activity, ArticlesListActivity::class.java)
        intent.putExtra("KEYWORD", keyword)
        intent.putExtra("TYPE", ArticleType.Type8.value)
        // Uses the fragment's own launcher, so returning from the list runs that fragment's result
        // handling.
        fragment.startActivityForResult.launch(intent)
    }
}
