package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity

/**
 * Search callback for ArticlesHomeFragment, passed where a (String) -> Unit lambda is expected.
 */
internal class ArticlesHomeKeywordHandler(
    private val fragment: ArticlesHomeFragment,
    private val activity: FragmentActivity
) : Function1<String, Unit> {
   override fun invoke(keyword: String) {
        val i = Intent(activity, ArticlesListActivity::class.java)
        i.putExtra("KEYWORD", keyword)
        i.putExtra("TYPE", ArticleType.Type8.value)
        // Launched through the fragment's launcher so its result callback runs when the list
        // closes.
        fragment.startActivityForResult.launch(i)
    }
}
