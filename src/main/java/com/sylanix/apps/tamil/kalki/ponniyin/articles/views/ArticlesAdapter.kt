/*
 * Maps a fixed list of ArticlesData onto holders for a horizontal RecyclerView. Each item's type
 * value serves as its view type, and that value picks one of two layouts when a holder is created.
 * Every holder also receives the whole list and the delegate, and setData then fills it per
 * position.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData

/**
 * The nested, horizontal list of a Type 5 card. Type1 rows show a title alone, the others a title
 * and a description.
 */
class ArticlesAdapter(
    private val context: Context,
    private val similarArticles: List<ArticlesData>,
    private val delegate: ArticleHomeDelegate
) : RecyclerView.Adapter<ArticlesViewHolder.SimilarArticlesViewHolder>() {

    /**
     * The type's value comes back to onCreateViewHolder as viewType, and RecyclerView keeps a
     * separate recycling pool for each distinct value.
     */
    override fun getItemViewType(position: Int): Int = similarArticles[position].type.value

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesViewHolder.SimilarArticlesViewHolder {
        // Any viewType other than Type1's value gets the type2 layout, so a new type is shown
        // without a change here.
        val layout = if (viewType == ArticleType.Type1.value) R.layout.view_article_home_type1 else R.layout.view_article_home_type2
        // attachToRoot is false because RecyclerView adds the view itself. The parent is still
        // passed so the root's layout params resolve against it.
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        return ArticlesViewHolder.SimilarArticlesViewHolder(view, viewType, similarArticles, delegate)
    }

    override fun onBindViewHolder(holder: ArticlesViewHolder.SimilarArticlesViewHolder, position: Int) {
        holder.setData(similarArticles[position])
    }

    override fun getItemCount(): Int = similarArticles.size
}
