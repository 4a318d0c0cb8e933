/*
 * Binds one row of the article home list to its views, and for the container row type builds a
 * horizontal nested list of similar articles. The constructor uses the integer view type to pick
 * which child views to look up, then wires click handling: whole-row clicks that send an article
 * id or a keyword to ArticleHomeDelegate, per-image clicks for the category row, and none for the
 * media row. setData later switches on the data's ArticleType enum and fills only the views the
 * constructor found, so the data type must match the view type the holder was built with. The
 * viewed-positions list belongs to the caller and is shared by every holder it is passed to. The
 * nested SimilarArticlesViewHolder repeats the click logic for items of the inner list, without
 * that shared list.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.views

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData

import org.json.JSONArray

/**
 * Holds the views for one row of the given view type. The articles list and delegate are captured
 * by the click listeners, which read articles at click time, so a listener always looks up the row
 * the holder is bound to when tapped.
 */
class ArticlesViewHolder(
        rootView: View,
        viewType: Int,
        articles: List<ArticlesData?>,
        delegate: ArticleHomeDelegate,
        articleViewedPositionList: MutableList<Int>) : RecyclerView.ViewHolder(rootView) {

    /**
     * Each view field stays null unless the init branch for this holder's view type looks it up.
     * setData writes through safe calls, so a view that was never looked up is skipped rather than
     * causing a crash.
     */
    private var titleView: TextView? = null
    private var descriptionView: TextView? = null
    private var bannerImageView: ImageView? = null
    private var thumbNailImageView: ImageView? = null
    private var recyclerView: RecyclerView? = null

    // Type 100
    private var authorNameTxt: TextView? = null
    /**
     * These fields are looked up only for Type 100 rows and are filled only by the Type 100 branch
     * of setData.
     */
    private var publishedDateTxt: TextView? = null
    private var articleLikedImg: ImageView? = null
    private var articledisLikedImg: ImageView? = null
    private var articleLikedCountTxt: TextView? = null
    private var articleDisLikedCountTxt: TextView? = null
    private var articleViewsCountTxt: TextView? = null
    // Type 15
    private var playOrPauseButtonImageView: ImageView? = null

    //Type 13
    private var categoryImageView1: ImageView? = null
    /**
     * Each of the four category images maps to the matching categoryId1 to categoryId4 field of
     * the bound article, both for the image path and for the click.
     */
    private var categoryImageView2: ImageView? = null
    private var categoryImageView3: ImageView? = null
    private var categoryImageView4: ImageView? = null

    /**
     * Set for types 1 to 9, 11, 12 and 100; it stays null for types 13, 14 and 15, whose branches
     * do not look it up.
     */
    var layout: ConstraintLayout? = null
    /**
     * Created on the first Type 5 bind by handleHorizontalListener. It stays non-null afterwards,
     * which is what stops a second listener from being added.
     */
    private var horizontalTouchListener: HorizontalTouchListener? = null

    init {
        // The branches must mirror the layouts inflated for each view type. Asking for an id a
        // layout lacks returns null, and the view then stays unset.
        if (viewType == ArticleType.Type1.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type2.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            descriptionView = rootView.findViewById(R.id.view_article_description)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type3.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            descriptionView = rootView.findViewById(R.id.view_article_description)
            bannerImageView = rootView.findViewById(R.id.view_article_banner_img)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type4.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            descriptionView = rootView.findViewById(R.id.view_article_description)
            thumbNailImageView = rootView.findViewById(R.id.view_article_img)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type5.value) {
            // Only the container row has a nested list. It gets no title or description views.
            recyclerView = rootView.findViewById(R.id.view_type6_recyclerview)
            val snapHelper = LinearSnapHelper()
            // The snap helper is attached once, here in the constructor, so every later bind
            // reuses it. The horizontal list then settles with the item nearest the centre.
            snapHelper.attachToRecyclerView(recyclerView)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type6.value
                || viewType == ArticleType.Type7.value
                || viewType == ArticleType.Type8.value
                || viewType == ArticleType.Type9.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type11.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            descriptionView = rootView.findViewById(R.id.view_article_description)
            thumbNailImageView = rootView.findViewById(R.id.view_article_img)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type100.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            descriptionView = rootView.findViewById(R.id.view_article_description)
            // Type 100 stores its banner view in thumbNailImageView, so setData loads the
            // thumbnail address into the banner view for this type.
            thumbNailImageView = rootView.findViewById(R.id.view_article_banner_img)
            layout = rootView.findViewById(R.id.view_article_layout)
            authorNameTxt = rootView.findViewById(R.id.view_article_author_name)
            publishedDateTxt = rootView.findViewById(R.id.view_article_published_date)
            articleLikedImg = rootView.findViewById(R.id.view_article_liked_img)
            articledisLikedImg = rootView.findViewById(R.id.view_article_disliked_img)
            articleLikedCountTxt = rootView.findViewById(R.id.view_article_liked_count)
            articleDisLikedCountTxt = rootView.findViewById(R.id.view_article_disliked_count)
            articleViewsCountTxt = rootView.findViewById(R.id.view_article_views_count)
        } else if (viewType == ArticleType.Type12.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            descriptionView = rootView.findViewById(R.id.view_article_description)
            bannerImageView = rootView.findViewById(R.id.view_article_banner_img)
            layout = rootView.findViewById(R.id.view_article_layout)
        } else if (viewType == ArticleType.Type13.value) {
            categoryImageView1 = rootView.findViewById(R.id.view_article_category_img_1)
            categoryImageView2 = rootView.findViewById(R.id.view_article_category_img_2)
            categoryImageView3 = rootView.findViewById(R.id.view_article_category_img_3)
            categoryImageView4 = rootView.findViewById(R.id.view_article_category_img_4)
        } else if (viewType == ArticleType.Type14.value) {
            titleView = rootView.findViewById(R.id.view_article_title)
            bannerImageView = rootView.findViewById(R.id.view_article_banner_img)
        } else if (viewType == ArticleType.Type15.value) {
            // Type 15 uses its own view ids for the title and banner, unlike the shared ids used
            // by the other types.
            titleView = rootView.findViewById(R.id.view_article_home_title)
            bannerImageView = rootView.findViewById(R.id.view_article_home_banner)
            playOrPauseButtonImageView = rootView.findViewById(R.id.article_home_media_player_play_button)
        }

        // Type 13 gets one listener per category image instead of a row listener, and Type 15 gets
        // no click listener in this class.
        if (viewType != ArticleType.Type13.value && viewType != ArticleType.Type15.value) {
            rootView.setOnClickListener {
                // Only the first click at a position records it and dims the row to half opacity.
                // Later clicks skip this step but still dispatch.
                if (!articleViewedPositionList.contains(adapterPosition)) {
                    articleViewedPositionList.add(adapterPosition)
                    rootView.setAlpha(0.5f)
                }
                // Every type but 8 keeps articleId as it is, which may be null, as for the Type 5
                // container; the check below then skips the dispatch.
                val pair = if (viewType == ArticleType.Type6.value) {
                    Pair(articles[adapterPosition]!!.articleId, "")
                } else if (viewType == ArticleType.Type7.value) {
                    Pair(articles[adapterPosition]!!.articleId, "")
                } else if (viewType == ArticleType.Type8.value) {
                    Pair(-1, "${articles[adapterPosition]!!.keyword}")
                } else {
                    Pair(articles[adapterPosition]!!.articleId, "")
                }
                // Type 8 always dispatches -1 plus the keyword text: a keyword "k" gives
                // articleClicked(-1, "k", type). Every other type needs a non-null articleId: an
                // articleId of 42 gives articleClicked(42, "", type).
                if (viewType == ArticleType.Type8.value) {
                    pair.first?.let { first ->
                        delegate.articleClicked(first, pair.second, articles[adapterPosition]!!.type)
                    }
                } else {
                    // Both this check and the let below test the same articleId, so a row without
                    // an id, such as the Type 5 container, sends nothing.
                    if (articles[adapterPosition]!!.articleId != null)
                        pair.first?.let { first ->
                            delegate.articleClicked(first, pair.second, articles[adapterPosition]!!.type)
                        }
                }
            }
        } else if (viewType == ArticleType.Type13.value) {
            // Each category image passes its own categoryId value as the first argument to
            // articleClicked, with an empty second argument. A null article or null value ignores
            // the click.
            categoryImageView1?.setOnClickListener {
                // The outer let supplies the article, whose type becomes the third argument. The
                // inner let supplies the category value.
                articles[adapterPosition]?.let {
                    articles[adapterPosition]?.categoryId1?.let { categoryId ->
                        delegate.articleClicked(categoryId, "",
                                it.type)
                    }
                }
            }
            categoryImageView2?.setOnClickListener {
                articles[adapterPosition]?.let {
                    articles[adapterPosition]?.categoryId2?.let { categoryId ->
                        delegate.articleClicked(categoryId, "",
                                it.type)
                    }
                }
            }
            categoryImageView3?.setOnClickListener {
                articles[adapterPosition]?.let {
                    articles[adapterPosition]?.categoryId3?.let { categoryId ->
                        delegate.articleClicked(categoryId, "",
                                it.type)
                    }
                }
            }
            categoryImageView4?.setOnClickListener {
                articles[adapterPosition]?.let {
                    articles[adapterPosition]?.categoryId4?.let { categoryId ->
                        delegate.articleClicked(categoryId, "",
                                it.type)

                    }
                }
            }
        }
    }

    /**
     * Fills the views found in init from one article. Context is used only to build the Type 5
     * layout manager, the home delegate only for the nested adapter, and the media player delegate
     * only for Type 15.
     */
    fun setData(
            articlesData: ArticlesData,
            context: Context,
            imageLoader: ImageLoader,
            options: DisplayImageOptions,
            delegate: ArticleHomeDelegate,
            mediaPlayerDelegate: MediaPlayerDelegate) {
        when (articlesData.type) {
            ArticleType.Type1 -> {
                titleView?.text = articlesData.title
            }
            ArticleType.Type2 -> {
                titleView?.text = articlesData.title
                descriptionView?.text = articlesData.shortDesc
            }
            ArticleType.Type3 -> {
                titleView?.text = articlesData.title
                descriptionView?.text = articlesData.shortDesc
                // Title and description are already set, so returning early only skips loading the
                // image when the address or the view is missing.
                val artBannerImgUrl = articlesData.bannerImgUrl ?: return
                val artBannerImgView = bannerImageView ?: return
                // The image address is a fixed base followed by the relative value from the data,
                // with nothing between them.
                imageLoader.displayImage("https://media.example/articles/ta/" + artBannerImgUrl, artBannerImgView, options)
            }
            ArticleType.Type4 -> {
                titleView?.text = articlesData.title
                descriptionView?.text = articlesData.shortDesc
                val artThumbNailUrl = articlesData.thumbNailUrl ?: return
                val artThumbNailImgView = thumbNailImageView ?: return
                imageLoader.displayImage("https://media.example/articles/ta/" + artThumbNailUrl, artThumbNailImgView, options)
            }
            ArticleType.Type5 -> {
                // The nested list is parsed again from the JSON array on every bind. Entries whose
                // type is unknown are dropped.
                val similarArticles = getSimilarArticles(articlesData.articleArray)

                // A new layout manager and a new adapter replace whatever a previous bind of this
                // recycled holder set.
                recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                recyclerView?.adapter = ArticlesAdapter(context, similarArticles, delegate)
                // This requires the Type 5 layout to contain the nested list view, because the
                // non-null assertion throws otherwise.
                handleHorizontalListener(recyclerView!!)
            }
            ArticleType.Type6,ArticleType.Type7, ArticleType.Type8, ArticleType.Type9 -> {
                titleView?.text = articlesData.title
            }
            ArticleType.Type11 -> {
                titleView?.text = articlesData.title
                descriptionView?.text = articlesData.shortDesc
                val artThumbNailUrl = articlesData.thumbNailUrl ?: return
                val artThumbNailImgView = thumbNailImageView ?: return
                imageLoader.displayImage("https://media.example/articles/ta/" + artThumbNailUrl, artThumbNailImgView, options)
            }
            ArticleType.Type12 -> {
                titleView?.text = articlesData.title
                descriptionView?.text = articlesData.shortDesc
                val artBannerImgUrl = articlesData.bannerImgUrl ?: return
                val artBannerImgView = bannerImageView ?: return
                imageLoader.displayImage("https://media.example/articles/ta/" + artBannerImgUrl, artBannerImgView, options)
            }
            ArticleType.Type100 -> {
                titleView?.text = articlesData.title
                descriptionView?.text = articlesData.shortDesc
                // Nested lets are used instead of early returns, because the author, date and
                // count fields below must still be filled when there is no thumbnail.
                articlesData.thumbNailUrl?.let {
                    thumbNailImageView?.let { imageView ->
                        imageLoader.displayImage("https://media.example/articles/ta/" + it,
                                imageView, options)
                    }
                }
                authorNameTxt?.text = articlesData.authorName
                publishedDateTxt?.text = articlesData.articlePublishedDate
                articleLikedCountTxt?.text = articlesData.articleLikeCount
                articleDisLikedCountTxt?.text = articlesData.articleDisLikeCount
                // The template turns the value into text whatever its type; a count of 120 is
                // shown as "120".
                articleViewsCountTxt?.text = "${articlesData.articleViewsCount}"
            }
            ArticleType.Type13 -> {
                // A null value stays null, so showCategoryImage skips that view rather than
                // building an image path from the text "null".
                showCategoryImage(articlesData.categoryId1?.toString(),
                        categoryImageView1, imageLoader, options)
                showCategoryImage(articlesData.categoryId2?.toString(),
                        categoryImageView2, imageLoader, options)
                showCategoryImage(articlesData.categoryId3?.toString(),
                        categoryImageView3, imageLoader, options)
                showCategoryImage(articlesData.categoryId4?.toString(),
                        categoryImageView4, imageLoader, options)
            }
            ArticleType.Type14 -> {
                titleView?.text = articlesData.title
                val artBannerImgUrl = articlesData.bannerImgUrl ?: return
                val artBannerImgView = bannerImageView ?: return
                imageLoader.displayImage("https://media.example/articles/ta/" + artBannerImgUrl, artBannerImgView, options)
            }
            // Unlike the other image types, Type 15 continues past a missing banner so that the
            // media player call below still runs.
            ArticleType.Type15 -> {
                titleView?.text = articlesData.title
                articlesData.bannerImgUrl?.let {
                    bannerImageView?.let { imageView ->
                        imageLoader.displayImage("https://media.example/articles/ta/" + it,
                                imageView, options)
                    }
                }
                // On every bind, the delegate gets this row's current position and its play or
                // pause view; what it does with them is up to the delegate.
                mediaPlayerDelegate.onPlay(adapterPosition,playOrPauseButtonImageView)
            }
            else -> {
            }
        }
    }

    /**
     * Loads a fixed PNG for a category. For example, categoryId "7" loads the base followed by
     * CategoryImages/category_7.png. A null id or a missing view loads nothing.
     */
    private fun showCategoryImage(categoryId: String?, categoryImageView: ImageView?, imageLoader: ImageLoader, options: DisplayImageOptions) {
        if (categoryId != null && categoryImageView != null) {
            imageLoader.displayImage(
                    "https://media.example/articles/ta/" + "CategoryImages/category_" + categoryId + ".png",
                    categoryImageView, options)
        }
    }

    /**
     * Turns the JSON array of a container row into ArticlesData items in their original order. A
     * null array gives an empty list.
     */
    private fun getSimilarArticles(articleArray: JSONArray?): List<ArticlesData> {
        val similarArticles = arrayListOf<ArticlesData>()
        if (articleArray == null)
            return similarArticles

        for (index in 0 until articleArray.length()) {
            // getJSONObject and getInt throw JSONException if an entry is not an object or lacks
            // an integer type, and that ends the whole parse.
            val jObj = articleArray.getJSONObject(index)
            // Entries whose type number has no ArticleType are skipped. The returned list can
            // therefore be shorter than the array.
            val articleType = ArticleType.of(jObj.getInt("type")) ?: continue
            val articlesData = ArticlesData(articleType)
            // The item's remaining fields come from the JSON object through ArticlesData's own
            // setData.
            articlesData.setData(jObj)
            similarArticles.add(articlesData)
        }

        return similarArticles
    }

    /**
     * Adds a HorizontalTouchListener for the nested list. It is added on the first bind only, so
     * binds of a recycled holder do not stack further listeners.
     */
    private fun handleHorizontalListener(recyclerView: RecyclerView) {
        if (horizontalTouchListener == null) {
            horizontalTouchListener = HorizontalTouchListener(recyclerView)
            recyclerView.addOnItemTouchListener(horizontalTouchListener!!)
        }
    }

    /**
     * Holds one item of the horizontal list built for a Type 5 row. Its viewType comes from the
     * nested adapter, and it reads similarArticles at click time.
     */
    class SimilarArticlesViewHolder(rootView: View,
                                    viewType: Int,
                                    similarArticles: List<ArticlesData>,
                                    delegate: ArticleHomeDelegate) : RecyclerView.ViewHolder(rootView) {

        private var titleView: TextView? = null
        private var descriptionView: TextView? = null

        init {
            if (viewType == ArticleType.Type1.value) {
                titleView = rootView.findViewById(R.id.view_article_title)
            } else if (viewType == ArticleType.Type2.value) {
                titleView = rootView.findViewById(R.id.view_article_title)
                descriptionView = rootView.findViewById(R.id.view_article_description)
            } else {
                titleView = rootView.findViewById(R.id.view_article_title)
                descriptionView = rootView.findViewById(R.id.view_article_description)
            }

            rootView.setOnClickListener {
                // Unlike the outer holder, this holder records no viewed position. It dims the
                // item on every click, even when nothing is dispatched.
                rootView.setAlpha(0.5f)
                val pair = if (viewType == ArticleType.Type6.value) {
                    Pair(similarArticles[adapterPosition].articleId, "")
                } else if (viewType == ArticleType.Type7.value) {
                    Pair(similarArticles[adapterPosition].articleId, "")
                } else if (viewType == ArticleType.Type8.value) {
                    // A Type 8 item sends -1 and its keyword, just as a Type 8 row does in the
                    // outer list.
                    Pair(-1, "${similarArticles[adapterPosition].keyword}")
                } else {
                    // Types other than 6, 7 and 8 keep articleId as it is too, which may be null;
                    // the null check below then skips the dispatch.
                    Pair(similarArticles[adapterPosition].articleId, "")
                }
                if (viewType == ArticleType.Type8.value) {
                    pair.first?.let { first ->
                        delegate.articleClicked(first, pair.second, similarArticles[adapterPosition].type)
                    }
                } else {
                    if (similarArticles[adapterPosition].articleId != null)
                        pair.first?.let { first ->
                            delegate.articleClicked(first, pair.second, similarArticles[adapterPosition].type)
                        }
                }
             }
        }

        /**
         * Only Type 2 shows the description. Every other type sets just the title, even when init
         * looked up a description view.
         */
        fun setData(articlesData: ArticlesData) {
            when (articlesData.type) {
                ArticleType.Type1 -> {
                    titleView?.text = articlesData.title
                }
                ArticleType.Type2 -> {
                    titleView?.text = articlesData.title
                    descriptionView?.text = articlesData.shortDesc
                }
                else -> {
                    titleView?.text = articlesData.title
                }
            }
        }
    }
}
