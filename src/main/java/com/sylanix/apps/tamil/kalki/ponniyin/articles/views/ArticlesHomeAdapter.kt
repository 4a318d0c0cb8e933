/*
 * A RecyclerView adapter for the article home list. Each non-null entry's articleType picks the
 * row layout, and null entries show a loading row. Every ArticlesViewHolder it creates gets the
 * same articles list, delegate and articleViewedPositionList. Binding passes the shared image
 * loader and display options, plus both delegates, to holder.setData. It then sets the row's alpha
 * from articleViewedPositionList.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData

class ArticlesHomeAdapter(
    val app: ReaderApplication,
    val articles: MutableList<ArticlesData?>,
    val context: Context,
    private val delegate: ArticleHomeDelegate,
    private val mediaPlayerDelegate: MediaPlayerDelegate
) : RecyclerView.Adapter<ArticlesViewHolder>() {

    /**
     * This holds positions, not article identities, and the same instance is given to every
     * holder. Anything recorded in it is read back on the next bind, and if entries are inserted
     * or removed, the dimming stays with the old position numbers.
     */
    private var articleViewedPositionList: MutableList<Int> = ArrayList()

    /**
     * This is the library's process-wide singleton, so every adapter instance and every holder
     * draws images through one shared loader and its caches.
     */
    private val imageLoader = ImageLoader.getInstance()
    /**
     * This configuration is built from the adapter's context but is used only if the singleton has
     * not been initialised yet.
     */
    private val config =
        ImageLoaderConfiguration.Builder(context).build()
    /**
     * The no_image drawable appears while loading, on failure and when the URI is empty, so a row
     * never shows a blank image slot. Results are cached in memory and on disk.
     */
    private val options = DisplayImageOptions.Builder().showImageOnFail(R.drawable.no_image)
        .showImageForEmptyUri(R.drawable.no_image).showImageOnLoading(R.drawable.no_image)
        .cacheInMemory(true)
        .cacheOnDisk(true).build()
    /**
     * This is the view type for null entries. onCreateViewHolder checks it only after Type1 to
     * Type9, so it reaches the loading layout only if none of those types has the value 10.
     */
    private val viewLoading: Int = 10

    /**
     * The init is guarded so that only the first adapter configures the loader, and later adapters
     * reuse the existing setup.
     */
    init {
        if (!imageLoader.isInited())
            imageLoader.init(config)
    }

    // a null entry stands for the loading row
    override fun getItemViewType(position: Int): Int {
        // A non-null entry returns its own articleType. For example, an entry of Type3 yields
        // ArticleType.Type3.value, which onCreateViewHolder maps to view_article_home_type3.
        return if (articles[position] == null) {
            viewLoading
        } else
            articles[position]?.articleType!!
    }

    /**
     * Every branch builds the same kind of holder with the same shared references, and only the
     * inflated layout differs. The raw viewType is passed on, so holders that share a layout can
     * still tell their types apart.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesViewHolder {
        return when {
            viewType == ArticleType.Type1.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type1, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type2.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type2, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type3.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type3, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type4.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type4, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type5.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type5, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            // Types 6 to 9 share a single layout. The holder still receives the exact viewType,
            // for example Type8's value rather than Type6's.
            viewType == ArticleType.Type6.value || viewType == ArticleType.Type7.value || viewType == ArticleType.Type8.value || viewType == ArticleType.Type9.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type6, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            // Loading rows get a holder with the shared references too, but onBindViewHolder never
            // calls setData for them because their entry is null.
            viewType == viewLoading -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_listloading, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            // Type11 reuses the type4 layout.
            viewType == ArticleType.Type11.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type4, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type12.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type12, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type13.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type13, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type14.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type14, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type15.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type15, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            viewType == ArticleType.Type100.value -> {
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_home_type100, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
            else -> {
                // Any view type not matched above falls back to the empty view layout instead of
                // failing.
                ArticlesViewHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.view_article_empty_view, parent, false),
                    viewType,
                    articles,
                    delegate,
                    articleViewedPositionList
                )
            }
        }
    }

    /**
     * setData is skipped for null loading entries, but the alpha line runs for every row. Holders
     * are recycled, so alpha is set back to 1f explicitly; otherwise a dimmed row's holder would
     * stay dimmed when reused for an unviewed position. If layout is null, no alpha is set.
     */
    override fun onBindViewHolder(holder: ArticlesViewHolder, position: Int) {
        if (articles[position] != null)
            holder.setData(
                articles[position]!!,
                context,
                imageLoader,
                options,
                delegate,
                mediaPlayerDelegate
            )

        // already viewed rows are dimmed
        holder.layout?.alpha =
            if (articleViewedPositionList.contains(position)) 0.5f else 1f
    }

    /**
     * The count includes null loading entries, so a trailing loading row takes up a real position.
     */
    override fun getItemCount(): Int {
        return articles.size
    }
}
