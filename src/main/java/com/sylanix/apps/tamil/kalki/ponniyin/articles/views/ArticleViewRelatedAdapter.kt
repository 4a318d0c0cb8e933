/*
 * Shows a JSON array of related articles in a RecyclerView, one row per element, and reports the
 * tapped row's id to the delegate. Each element is parsed afresh into an ArticleRelatedData
 * whenever the adapter needs it. getItemViewType picks a row with or without an image from whether
 * the thumbnail path is empty, onCreateViewHolder inflates the matching layout, and the holder's
 * setData fills the title, the reformatted date and, for image rows, the thumbnail. The holder
 * keeps the adapter's array and reads it again at its current position on every tap.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticleRelatedData
import com.sylanix.apps.tamil.kalki.ponniyin.getDisplayStringWithSlash
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

class ArticleViewRelatedAdapter(
    context: Context,
    articleRelatedData:JSONArray,
    articleViewRelatedDelegate: ArticleViewRelatedDelegate
) : RecyclerView.Adapter<ArticleViewRelatedAdapter.RelatedArticlesHolder>(){

    /**
     * Held by reference, not copied, so the holder and the adapter read the same array.
     */
    private val articleRelatedData = articleRelatedData
    private val articleViewRelatedDelegate = articleViewRelatedDelegate
    /**
     * The loader is a process-wide singleton; the init block applies this configuration only when
     * no earlier caller has initialized it.
     */
    private val imageLoader = ImageLoader.getInstance()
    private val config = ImageLoaderConfiguration.Builder(context).build()
    /**
     * Rows show image_loading while fetching or when the path is empty, and no_image when the load
     * fails; fetched images are cached in memory and on disk.
     */
    private val options = DisplayImageOptions.Builder().showImageOnFail(R.drawable.no_image).showImageForEmptyUri(R.drawable.image_loading).showImageOnLoading(R.drawable.image_loading).cacheInMemory(true).cacheOnDisk(true).build()

    init {
        if (!imageLoader.isInited) imageLoader.init(config)
    }

    /**
     * viewType 1 binds the thumbnail view; for any other value thumbnailImg stays null, and
     * setData then skips image loading.
     */
    class RelatedArticlesHolder(rootView: View, articleViewRelatedDelegate: ArticleViewRelatedDelegate,
                                articleDetails: JSONArray, viewType: Int) :
        RecyclerView.ViewHolder(rootView) {

        var title: TextView? = null
        var dateOfPublish: TextView? = null
        var thumbnailImg: ImageView? = null

        init {

            if(viewType == 1) {
                title = rootView.findViewById(R.id.view_article_view_related_title_txt)
                dateOfPublish = rootView.findViewById(R.id.view_article_view_related_date_txt)
                thumbnailImg = rootView.findViewById(R.id.view_article_view_related_thumbnail_img)
            } else {
                title = rootView.findViewById(R.id.view_article_view_related_title_txt)
                dateOfPublish = rootView.findViewById(R.id.view_article_view_related_date_txt)
            }

            // Dims the row to show the tap; setData restores the alpha when the holder is bound
            // again.
            rootView.setOnClickListener {
                rootView.alpha = 0.5f
                val data = ArticleRelatedData()
                // The position is read when the tap happens, so a recycled holder reports the row
                // it currently shows.
                data.setData(articleDetails.get(adapterPosition) as JSONObject)
                articleViewRelatedDelegate.articleClicked(data.relevanceId!!)
            }
        }
        /**
         * Reads the element at the holder's current adapterPosition rather than a passed index, so
         * it relies on being called during binding, when that position is set.
         */
        fun setData(articleDetails: JSONArray, imageLoader: ImageLoader,options: DisplayImageOptions){
            val data = ArticleRelatedData()
            data.setData(articleDetails.get(adapterPosition) as JSONObject)

            title?.text = data.relevanceTitle
            // A recycled holder may carry the dimming of an earlier tapped row.
            itemView.alpha = 1f

            val inputFormat = SimpleDateFormat("yyyy-MM-dd")
            // A date string that does not begin with yyyy-MM-dd makes parse throw ParseException
            // during binding.
            val date = if (data.relevanceDateOfPublish == null) null else inputFormat.parse(data.relevanceDateOfPublish!!)

            dateOfPublish?.text = if (date != null) getDisplayStringWithSlash(date) else null

            thumbnailImg?.let {
                // Joins a fixed base address with the relative thumbnail path from the JSON.
                imageLoader.displayImage(
                    "https://articles-cdn.example/articles/ta/" + data.relevanceThumbnailUrl,
                    it, options
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatedArticlesHolder {
        val holder: RelatedArticlesHolder
        // Type 1 inflates the row layout that has an image view, and any other type inflates the
        // layout without one; both holders get the same delegate and array.
        if(viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.view_article_view_related_rv_child_with_img, parent,
                    false
                )
            holder = RelatedArticlesHolder(view,
                this.articleViewRelatedDelegate,
                this.articleRelatedData,
                viewType
            )
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.view_article_view_related_rv_child_without_img, parent,
                    false
                )
            holder = RelatedArticlesHolder(view,
                this.articleViewRelatedDelegate,
                this.articleRelatedData,
                viewType
            )
        }
        return holder

    }

    override fun onBindViewHolder(holder: RelatedArticlesHolder, position: Int) {
        // The position argument is not passed on; the holder looks up its own adapterPosition
        // instead.
        holder.setData(this.articleRelatedData, imageLoader, options)
    }

    override fun getItemViewType(position: Int): Int {

        val data = ArticleRelatedData()
        data.setData(articleRelatedData.get(position) as JSONObject)

        // Example: thumbnail_url "a.jpg" has length 5 and gives type 1, while "" gives 0; a
        // missing key throws JSONException here before the row is created.
        return if (data.relevanceThumbnailUrl!!.length > 0) {
            1
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        // Follows the array's current length at each call.
        return this.articleRelatedData.length()
    }


}
