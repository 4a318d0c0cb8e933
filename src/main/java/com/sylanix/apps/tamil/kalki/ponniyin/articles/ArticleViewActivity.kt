/*
 * Fetches one article by id from the server, then builds its page at runtime by inflating one
 * small layout per section into a vertical root layout. onCreate posts two requests, and the get
 * callback stores the JSON in articleData and calls parseArticle. parseArticle runs again whenever
 * the text-size menu item changes the shared font offset. Like and dislike state lives in the
 * ReaderApplication object as ~~-joined id strings, and favourites live there as a collection of
 * keys. Likes, dislikes and new favourites also send a request whose result is ignored. Tags are
 * packed into rows of up to three by divideTags, and a nested item decoration draws dividers in
 * the horizontal related-articles strip.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.kalki.ponniyin.AppPref
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleViewRelatedDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticleViewRelatedAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.getDisplayStringWithSlash
import com.sylanix.apps.tamil.kalki.ponniyin.getStringArray
import com.sylanix.apps.tamil.kalki.ponniyin.httpPostJSON
import com.sylanix.apps.tamil.kalki.ponniyin.intArray
import com.sylanix.apps.tamil.kalki.ponniyin.pixelsToSp
import com.sylanix.apps.tamil.kalki.ponniyin.shareText
import com.sylanix.apps.tamil.kalki.ponniyin.showImage
import com.sylanix.apps.tamil.kalki.ponniyin.showMessage
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders one article and wires its reactions. It also acts as the ArticleViewRelatedDelegate for
 * the related-articles strip, so taps there come back through articleClicked.
 */
class ArticleViewActivity : AppCompatActivity(), ArticleViewRelatedDelegate {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Resolved on first use. The cast requires the running application to be ReaderApplication,
     * which holds the font offset and the like, dislike and favourite lists read below.
     */
    private val app by lazy {
        application as ReaderApplication
    }
    /**
     * Replaced in onCreate by the ARTICLE_ID extra. Every request, list lookup and favourite key
     * uses this value.
     */
    private var articleId: Int = 1
    /**
     * Set only in the success branch of the get request. parseArticle and both menu methods read
     * it, so they rely on that response having arrived.
     */
    private lateinit var articleData: JSONObject
    /**
     * Filled from the title content entry. It stays empty when the article has none.
     */
    private var articleTitle: String = ""

    /**
     * True between onPause and onResume. The failed-load branch checks it to decide whether to
     * show the error dialog.
     */
    var isPaused = false
    private lateinit var preferences : SharedPreferences
    /**
     * Scratch reference to the most recently inflated section. Each block reassigns it before
     * configuring and adding it, so after parseArticle it points at the last section added.
     */
    private lateinit var view: View
    /**
     * Scratch value reused by every section. It holds the inflated view's layout text size passed
     * through pixelsToSp, to which the user's offset is then added.
     */
    private var viewArticleDefaultFontSize: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_view)
        // Favourites are loaded here before any menu is prepared, since onPrepareOptionsMenu and
        // setFavouriteIcon look up keys in app.favoriteArticles.
        app.loadFavouriteArticles()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        preferences = getSharedPreferences(AppPref, Context.MODE_PRIVATE)
        // Falls back to 40 when the extra is absent.
        articleId = intent.getIntExtra("ARTICLE_ID", 40)
        // One request body holding only the id is shared by the opened and get calls.
        val request = JSONObject().put("id", articleId)
        // Reports that the article was opened. The callback ignores all four results.
        httpPostJSON(this, "https://api.example/articles/opened", request) { _, _, _, _ -> isPaused }
        // Fetches the article. Only a true result with HTTP 200 and a non-null body stores the
        // data and builds the views; anything else goes to the failure branch.
        httpPostJSON(this, "https://api.example/articles/get", request) { result, statusCode, data, responseArray ->
            if (result && statusCode == HttpURLConnection.HTTP_OK && data != null) {
                articleData = data
                parseArticle()
            } else {
                // While the activity is paused, no dialog is shown and the activity stays open
                // with an empty layout. Otherwise the activity finishes once the dialog is
                // dismissed.
                if(!isPaused)
                    showMessage("Sorry",
                        "Please Check your internet connection and try again") {
                        finish() }
            }
        }
        // Set right after both requests are issued, without waiting for either callback.
        app.isArticleViewed = true
    }

    /**
     * Builds the whole article from articleData into article_view_root_layout in a fixed order:
     * title, banner, author and date, body content, tags, reaction bar, related strip. It is
     * called from the get callback and again after each font-size change, so it starts by clearing
     * earlier output.
     */
    private fun parseArticle() {
        // When offline, nothing is rebuilt and only a message is shown. The activity is not
        // finished here, unlike the failed-load path in onCreate.
        if(app.isDeviceOnline()) {
            val article = articleData.getJSONObject("article")
            // content is an array of small objects, each identified by which keys it has.
            // getContentIndex finds the single-use entries (title, author_name, tag_names,
            // relevance), and the loop below renders the repeatable ones.
            val articleContentArray = article.getJSONArray("content")
            // Offset in sp added to every text view's default size. The text-size menu cycles it
            // between -4 and 4.
            val fontSize = app.articleViewFontSize

            // Clears earlier views so a rebuild after a font change replaces the article rather
            // than appending a second copy.
            if (findViewById<LinearLayout>(R.id.article_view_root_layout).childCount > 0) {
                findViewById<LinearLayout>(R.id.article_view_root_layout).removeAllViews()
            }
            //Title
            var index = getContentIndex(articleContentArray, "title")
            if (index != null) {
                articleTitle = articleContentArray
                    .getJSONObject(index)
                    .getString("title")

                // Inflated with the root as parent so it gets layout params, but not attached
                // (false). The explicit addView below therefore controls the order of sections.
                view = layoutInflater.inflate(
                    R.layout.view_article_view_title,
                    findViewById(R.id.article_view_root_layout),
                    false
                )
                view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt)
                    .text = articleTitle
                // textSize reads back in pixels; the result of pixelsToSp plus the offset is
                // assigned through the property setter, which takes sp. For example, if pixelsToSp
                // returns 16 and the offset is 2, the title becomes 18sp.
                viewArticleDefaultFontSize = pixelsToSp(this, this,
                    view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt)
                        .textSize)
                view.findViewById<AppCompatTextView>(R.id.view_article_view_title_txt)
                    .textSize = viewArticleDefaultFontSize + fontSize
                findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
            }
            //Banner Image
            var imageUrl: String = article.getString("banner_url")
            // The banner section is added only when banner_url is non-empty. A missing banner_url
            // key throws JSONException instead.
            if (imageUrl.isNotEmpty() && imageUrl.length > 0) {
                view = layoutInflater.inflate(
                    R.layout.view_article_view_image,
                    findViewById(R.id.article_view_root_layout),
                    false
                )
                // The banner reuses the inline-image layout but hides its caption. The hidden
                // caption is still resized like the other sections.
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility =
                    View.GONE
                viewArticleDefaultFontSize = pixelsToSp(this, this,
                    view.findViewById<TextView>(R.id.view_article_view_img_desc_txt)
                        .textSize)
                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt)
                    .textSize = viewArticleDefaultFontSize + fontSize
                viewArticleDefaultFontSize = pixelsToSp(this, this,
                    view.findViewById<TextView>(R.id.view_article_view_img_desc_txt)
                        .textSize)
                // The relative path from banner_url is appended to the image folder before loading
                // into the image view.
                imageUrl = "https://cdn.example/articles/ta/${article.getString("banner_url")}"
                showImage(
                    this,
                    imageUrl,
                    view.findViewById(R.id.view_article_view_image_img)
                )
                findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
            }
            //Author Name and Date
            view = layoutInflater.inflate(
                R.layout.view_article_view_author_date,
                findViewById(R.id.article_view_root_layout),
                false
            )
            // The author/date section is always added, but its name and date are filled only when
            // an author_name entry exists. Otherwise the layout's own defaults remain.
            index = getContentIndex(articleContentArray, "author_name")
            if (index != null) {
                view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt)
                    .text = articleContentArray.getJSONObject(index).getString("author_name")
                viewArticleDefaultFontSize = pixelsToSp(this, this,
                    view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt)
                        .textSize)
                view.findViewById<AppCompatTextView>(R.id.view_article_view_author_name_txt)
                    .textSize = viewArticleDefaultFontSize + fontSize
                // Only the leading year-month-day part of createdAt is parsed, since
                // DateFormat.parse ignores trailing text. A value that does not start in that form
                // throws ParseException. The parsed Date is then formatted by
                // getDisplayStringWithSlash.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                val createdAt = simpleDateFormat.parse(article.getString("createdAt"))
                view.findViewById<AppCompatTextView>(R.id.view_article_view_date)
                    .text = createdAt?.let { getDisplayStringWithSlash(it) }
                viewArticleDefaultFontSize = pixelsToSp(this, this,
                    view.findViewById<AppCompatTextView>(R.id.view_article_view_date)
                        .textSize)
                view.findViewById<AppCompatTextView>(R.id.view_article_view_date)
                    .textSize = viewArticleDefaultFontSize + fontSize
            }
            // The author photo path comes from author_id, so it is loaded even when no author_name
            // entry exists.
            imageUrl = "https://cdn.example/articles/author_image/${article.getInt("author_id")}.png"

            showImage(
                this,
                imageUrl,
                view.findViewById(R.id.view_article_view_author_img)
            )
            // Tapping the author block opens ArticlesListActivity with the author id and
            // ArticleType.Type9. The id is read from article again at tap time.
            view.findViewById<ConstraintLayout>(R.id.view_author_layout)
                .setOnClickListener {
                    val intent = Intent(this@ArticleViewActivity, ArticlesListActivity::class.java)
                    intent.putExtra("AUTHOR_ID", article.getInt("author_id"))
                    intent.putExtra("TYPE", ArticleType.Type9.value)
                    startActivity(intent)
                }

            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)

            // Renders the repeatable entries in array order. Each entry's keys are handled in the
            // order keys() returns them, so an entry holding both para and quote yields two
            // sections. Keys not matched here, such as title, author_name, tag_names and
            // relevance, add nothing in this loop.
            for (i in 0 until articleContentArray.length()) {
                val articleContent =
                    articleContentArray.getJSONObject(i)

                for (key in articleContent.keys()) {
                    when (key) {
                        //Subtitle
                        "sub_title" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_subtitle,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt)
                                .text = articleContent.getString("sub_title")
                            viewArticleDefaultFontSize = pixelsToSp(this, this,
                                view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt)
                                    .textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_subtitle_txt)
                                .textSize = viewArticleDefaultFontSize + fontSize
                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }

                        //Paragraph
                        "para" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_paragraph,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt)
                                .text = articleContent.getString("para")
                            viewArticleDefaultFontSize = pixelsToSp(this, this,
                                view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt)
                                    .textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_paragraph_txt)
                                .textSize = viewArticleDefaultFontSize + fontSize

                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }

                        //Quote
                        "quote" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_quote,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )

                            // The quote text is wrapped in literal double-quote characters before
                            // display.
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt)
                                .text = "\"" + articleContent.getString("quote") + "\""
                            viewArticleDefaultFontSize = pixelsToSp(this, this,
                                view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt)
                                    .textSize)
                            view.findViewById<AppCompatTextView>(R.id.view_article_view_quote_txt)
                                .textSize = viewArticleDefaultFontSize + fontSize

                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }

                        //Image url
                        "img_url" -> {
                            view = layoutInflater.inflate(
                                R.layout.view_article_view_image,
                                findViewById(R.id.article_view_root_layout),
                                false
                            )
                            // Each inline image path is appended to the same folder as the banner.
                            imageUrl =
                                "https://cdn.example/articles/ta/${articleContent.getString("img_url")}"

                            showImage(
                                this,
                                imageUrl,
                                view.findViewById(R.id.view_article_view_image_img)
                            )

                            // An img_url entry must also carry img_desc, since getString throws
                            // when the key is absent. An empty description hides the caption; only
                            // a non-empty one gets text and the font offset.
                            if ((articleContent.getString("img_desc")).isEmpty()) {
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).visibility =
                                    View.GONE
                            } else {
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt).text =
                                    articleContent.getString("img_desc")
                                viewArticleDefaultFontSize = pixelsToSp(this, this,
                                    view.findViewById<TextView>(R.id.view_article_view_img_desc_txt)
                                        .textSize)
                                view.findViewById<TextView>(R.id.view_article_view_img_desc_txt)
                                    .textSize = viewArticleDefaultFontSize + fontSize
                            }
                            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                        }
                    }
                }

                setupActionBar()
            }

            //tags
            index = getContentIndex(articleContentArray, "tag_names")
            // Tag rows are built only when a tag_names entry exists, its array is non-empty, and
            // the article's tag_ids array has exactly the same length. Names and ids are then
            // paired by position.
            if (index != null) {
                val tags = articleContentArray.getJSONObject(index).getStringArray("tag_names")
                if (tags.isNotEmpty()) {
                    val tagIds: Array<Int> = article.getJSONArray("tag_ids").intArray()
                    if (tagIds.isNotEmpty()) {
                        if (tags.size == tagIds.size) {
                            // divideTags packs the tags into rows of at most three, and each row
                            // becomes one three-slot tag layout.
                            val combinedTags = divideTags(tags, tagIds)
                            for (j in combinedTags.indices) {
                                view = layoutInflater.inflate(
                                    R.layout.view_article_view_tag3,
                                    findViewById(R.id.article_view_root_layout),
                                    false
                                )
                                var tagTxt = view.findViewById<TextView>(R.id.view_article_tag1_txt)
                                val tag2Txt =
                                    view.findViewById<TextView>(R.id.view_article_tag2_txt)
                                val tag3Txt =
                                    view.findViewById<TextView>(R.id.view_article_tag3_txt)

                                // Empty strings mark unused slots from divideTags, and those views
                                // keep the visibility set in the layout. Only filled slots get
                                // text, their id stored in View.tag, and a click handler.
                                if (combinedTags[j].first.first.length > 0) {
                                    tagTxt.visibility = View.VISIBLE
                                    tagTxt.text = combinedTags[j].first.first
                                    tagTxt.tag = combinedTags[j].second.first
                                    tagTxt.setOnClickListener {
                                        // The id is read back from the view's tag at click time
                                        // and passed to tagClicked.
                                        tagClicked(tagTxt.tag as Int)
                                    }
                                }
                                if (combinedTags[j].first.second.length > 0) {
                                    tag2Txt.visibility = View.VISIBLE
                                    tag2Txt.text = combinedTags[j].first.second
                                    tag2Txt.tag = combinedTags[j].second.second
                                    tag2Txt.setOnClickListener {
                                        tagClicked(tag2Txt.tag as Int)
                                    }
                                }
                                if (combinedTags[j].first.third.length > 0) {
                                    tag3Txt.visibility = View.VISIBLE
                                    tag3Txt.text = combinedTags[j].first.third
                                    tag3Txt.tag = combinedTags[j].second.third
                                    tag3Txt.setOnClickListener {
                                        tagClicked(tag3Txt.tag as Int)
                                    }
                                }

                                findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                            }
                        }
                    }
                }
            }

            //Like Dislike
            view = layoutInflater.inflate(
                R.layout.view_article_view_like,
                findViewById(R.id.article_view_root_layout),
                false
            )
            // Added to the root first and configured afterwards through view, which is not
            // reassigned until the related section.
            findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)

            // Missing likes, dislikes or viewed keys show 0. Keys that are present must hold
            // integers, since getInt throws otherwise.
            view.findViewById<TextView>(R.id.view_article_view_like_text).text =
                if (article.has("likes")) article
                    .getInt("likes").toString() else "0"
            view.findViewById<TextView>(R.id.view_article_view_dislike_text).text =
                if (article.has("dislikes")) article
                    .getInt("dislikes").toString() else "0"
            view.findViewById<TextView>(R.id.view_article_view_count_txt).text =
                if (article.has("viewed")) article
                    .getInt("viewed").toString() else "0"

            // likedArticles and disLikedArticles are single strings of ids joined by ~~. Splitting
            // and comparing whole tokens means, for example, that "12~~40" matches article 40 but
            // not article 4.
            val likedArticles = app.likedArticles
            if (likedArticles != null) {
                val isLiked = likedArticles.split("~~").contains(articleId.toString())
                if (isLiked) {
                    // For a liked article, the like button shows the selected drawable and the
                    // dislike button is dimmed. The dislike case below mirrors this with the roles
                    // swapped.
                    handleLikeDislikebutton(
                        view.findViewById(R.id.view_article_view_like_btn),
                        view.findViewById(R.id.view_article_view_dislike_btn),
                        R.drawable.article_like_selected
                    )
                }
            }
            val dislikedArticles = app.disLikedArticles
            if (dislikedArticles != null) {
                val isDisliked = dislikedArticles.split("~~").contains(articleId.toString())
                if (isDisliked) {
                    handleLikeDislikebutton(
                        view.findViewById(R.id.view_article_view_dislike_btn),
                        view.findViewById(R.id.view_article_view_like_btn),
                        R.drawable.article_dislike_selected
                    )
                }
            }

            //like Button
            view.findViewById<ImageView>(R.id.view_article_view_like_btn).setOnClickListener {
                // A like is refused while the article is in the disliked list, and again if it is
                // already liked. Each refusal shows a note instead.
                var isDisLiked = false
                val disLikedArticles = app.disLikedArticles
                if (disLikedArticles != null) {
                    val tempDisLiked = disLikedArticles.split("~~")
                    isDisLiked = tempDisLiked.contains(articleId.toString())
                }
                if (!isDisLiked) {
                    val likedArticles = app.likedArticles
                    val tempLiked = likedArticles!!.split("~~")
                    val isLiked = tempLiked.contains(articleId.toString())
                    if (!isLiked) {
                        // The new id is appended after a ~~ separator, so the split checks here
                        // and in parseArticle find it next time.
                        if (tempLiked.isEmpty()) app.likedArticles = articleId.toString() else app.likedArticles = (
                            "$likedArticles~~$articleId"
                        )
                        handleLikeDislikebutton(
                            findViewById(R.id.view_article_view_like_btn),
                            findViewById(R.id.view_article_view_dislike_btn),
                            R.drawable.article_like_selected
                        )

                        // The server is told about the like with the same id-only body, and its
                        // result is ignored. The counter shows the loaded likes count plus one,
                        // regardless of the request's outcome.
                        val req = JSONObject().put("id", articleId)
                        httpPostJSON(this, "https://api.example/articles/liked", req)  { _, _, _, _ -> }
                        findViewById<TextView>(R.id.view_article_view_like_text).text =
                            (article.optInt("likes") + 1).toString()
                    } else {
                        showMessage("Note", "You have already liked this article") {
                        }
                    }
                } else {
                    showMessage("Note", "You have already disliked this article") {
                    }
                }
            }
            //Dislike button
            view.findViewById<ImageView>(R.id.view_article_view_dislike_btn).setOnClickListener {
                // Mirror of the like handler. A dislike is refused if the article is already liked
                // or already disliked. Otherwise the id is appended to the disliked list, the
                // buttons are updated, the server is notified, and the counter becomes the loaded
                // dislikes count plus one.
                var isLiked = false
                val likedArticles = app.likedArticles
                if (likedArticles != null) {
                    val tempLiked = likedArticles.split("~~")
                    isLiked = tempLiked.contains(articleId.toString())
                }
                if (!isLiked) {
                    val disLikedArticles = app.disLikedArticles
                    val tempDisLiked = disLikedArticles!!.split("~~")
                    val isDisLiked = tempDisLiked.contains(articleId.toString())
                    if (!isDisLiked) {
                        if (tempDisLiked.isEmpty()) app.disLikedArticles = articleId.toString() else app.disLikedArticles = (
                            "$disLikedArticles~~$articleId"
                        )
                        handleLikeDislikebutton(
                            findViewById(R.id.view_article_view_dislike_btn),
                            findViewById(R.id.view_article_view_like_btn),
                            R.drawable.article_dislike_selected
                        )

                        val req = JSONObject().put("id", articleId)
                        httpPostJSON(this, "https://api.example/articles/disliked", req) { _, _, _, _ -> }
                        findViewById<TextView>(R.id.view_article_view_dislike_text).text =
                            (article.optInt("dislikes") + 1).toString()
                    } else {
                        showMessage("Note", "You have already disliked this article") {
                        }
                    }
                } else {
                    showMessage("Note", "You have already liked this article") {
                    }
                }
            }

            //Share Button
            view.findViewById<ImageView>(R.id.view_article_view_share_img).setOnClickListener {
                // Shares a link built from articleId through the shareText helper.
                shareText(
                    "http://api.example/articles-share/view?id=$articleId"
                )
            }

            //Related
            index = getContentIndex(articleContentArray, "relevance")
            // The related strip appears only when a relevance entry exists and its array is
            // non-empty.
            if (index != null) {
                val relatedArrayWithKey =
                    articleContentArray.getJSONObject(index).getJSONArray("relevance")
                if (relatedArrayWithKey.length() > 0) {
                    view = layoutInflater.inflate(
                        R.layout.view_article_view_related,
                        findViewById(R.id.article_view_root_layout),
                        false
                    )
                    // The adapter receives the raw JSON array and this activity as its delegate,
                    // so taps reach articleClicked.
                    val articleViewRvAdapter =
                        ArticleViewRelatedAdapter(applicationContext, relatedArrayWithKey, this)
                    // A horizontal LinearLayoutManager with a LinearSnapHelper makes the strip
                    // scroll sideways and settle on the item nearest the centre.
                    view.findViewById<RecyclerView>(R.id.view_article_view_related_rv).layoutManager =
                        LinearLayoutManager(
                            this,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                    view.findViewById<RecyclerView>(R.id.view_article_view_related_rv).adapter =
                        articleViewRvAdapter
                    // Each parse inflates a new RecyclerView, so the decorator is added once per
                    // instance.
                    view.findViewById<RecyclerView>(R.id.view_article_view_related_rv)
                        .addItemDecoration(ArticleViewRelatedRvItemDecorator(applicationContext))
                    val snapHelper: SnapHelper = LinearSnapHelper()
                    snapHelper.attachToRecyclerView(
                        view.findViewById(R.id.view_article_view_related_rv)
                    )
                    findViewById<LinearLayout>(R.id.article_view_root_layout).addView(view)
                }
            }
        }
        else{
            showMessage("Sorry!", "Please check your internet connection!"){}
        }
    }

    /**
     * Opens the chosen related article in a new instance of this activity on top of the current
     * one. Going back returns to this article.
     */
    override fun articleClicked(id: Int) {
        val intent = Intent(
            this@ArticleViewActivity,
            ArticleViewActivity::class.java
        )
        intent.putExtra("ARTICLE_ID", id)
        startActivity(intent)
    }

    /**
     * The primary button gets the selected drawable and the other is set to half opacity. Nothing
     * in this file restores either, so within one build the state only moves toward selected.
     */
    private fun handleLikeDislikebutton(
        primaryImageView: ImageView,
        secondaryImageView: ImageView,
        drawableId: Int
    ) {
        primaryImageView.setImageResource(drawableId)
        secondaryImageView.alpha = 0.5f
    }

    /**
     * Linear scan returning the index of the first content object that has the given key, or null
     * when none does. A later object with the same key is never found by this.
     */
    private fun getContentIndex(
        articleContentArray: JSONArray,
        contentName: String
    ): Int? {
        for (index in 0 until articleContentArray.length()) {
            val content = articleContentArray.getJSONObject(index)
            if (content.has(contentName)) {
                return index
            }
        }
        return null
    }

    /**
     * Installs the layout's toolbar as the action bar with an up arrow but no title. The library
     * back-arrow drawable is tinted black with SRC_ATOP, so it keeps its shape while taking the
     * colour.
     */
    private fun setupActionBar() {
        setSupportActionBar(findViewById<View>(R.id.view_article_view_tool_bar) as Toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val upArrow =
            ContextCompat.getDrawable(this@ArticleViewActivity, R.drawable.abc_ic_ab_back_material)
        upArrow?.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    this@ArticleViewActivity,
                    R.color.colorBlack
                ), PorterDuff.Mode.SRC_ATOP
            )
        supportActionBar?.setHomeAsUpIndicator(upArrow)
    }

    /**
     * Inflates the menu holding the favourite and text-size items; returning true shows it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    /**
     * The favourite icon is chosen by looking up a key built as
     * id~~title~~short_desc~~thumbnail_url in app.favoriteArticles. setFavouriteIcon builds the
     * same format, so both must stay identical or stored favourites stop matching.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val favourite_item = menu.findItem(R.id.menu_article_view_favourites)
        val data = app.favoriteArticles
        val favouriteKey = "${articleId}~~" +
                "${articleData.getJSONObject("article").getString("title")}~~" +
                "${articleData.getJSONObject("article").getString("short_desc")}~~" +
                "${articleData.getJSONObject("article").getString("thumbnail_url")}"
        if (data.contains(favouriteKey)) {
            favourite_item.icon =
                ContextCompat.getDrawable(this@ArticleViewActivity, R.drawable.favorite_selected)
        } else {
            favourite_item.icon =
                ContextCompat.getDrawable(this@ArticleViewActivity, R.drawable.favorite_default)
        }
        return true
    }

    /**
     * The home and favourite items return true themselves. The text-size item falls through to the
     * super call after rebuilding, as do unknown items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_article_view_favourites -> {
                setFavouriteIcon(item)
                return true
            }
            R.id.menu_article_view_text_size -> {
                // Cycles the offset in steps of 2: -4, -2, 0, 2, 4, then back to -4. Any other
                // value, such as 1 or 6, is saved unchanged.
                var textSize = app.articleViewFontSize

                if(textSize in -4.0f..<4.0f)
                    textSize+=2.0f
                else if(textSize==4.0f)
                    textSize=-4.0f

                // The offset is saved before parseArticle rebuilds every section with it.
                app.saveArticleViewFontSize(textSize)
                parseArticle()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Toggles the article in the favourite collection. An absent key is added and a request is
     * sent to the liked endpoint; a present key is removed. Either way the collection is then
     * saved through app.saveFavoriteArticles.
     */
    private fun setFavouriteIcon(item: MenuItem) {
        val favouriteKey = "${articleId}~~" +
                "${articleData.getJSONObject("article").getString("title")}~~" +
                "${articleData.getJSONObject("article").getString("short_desc")}~~" +
                "${articleData.getJSONObject("article").getString("thumbnail_url")}"
        val data = app.favoriteArticles
        val isFavourite = data.contains(favouriteKey)
        if (isFavourite) {
            item.icon =
                ContextCompat.getDrawable(this@ArticleViewActivity, R.drawable.favorite_selected)
        }
        // Sets the icon for the state after the toggle: the default icon after removing, the
        // selected icon after adding.
        item.icon =
            ContextCompat.getDrawable(
                this@ArticleViewActivity,
                if (isFavourite) R.drawable.favorite_default else R.drawable.favorite_selected
            )
        if (!isFavourite) {
            val req = JSONObject().put("id", articleId)
            httpPostJSON(this, "https://api.example/articles/liked", req) { _, _, _, _ ->
                isPaused
            }
            app.favoriteArticles.add(favouriteKey)
        } else {
            app.favoriteArticles.remove(favouriteKey)
        }
        app.saveFavoriteArticles()
    }

    override fun onPause() {
        super.onPause()
        // isPaused is read by the network callbacks so that they show no message while the
        // activity is not in the foreground.
        isPaused = true
    }

    /**
     * Clears the flag so failure messages can be shown again.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    /**
     * Draws the divider taken from the ArticleView style's divider attribute between items of the
     * horizontal related strip.
     */
    class ArticleViewRelatedRvItemDecorator(
        applicationContext: Context
    ) : RecyclerView.ItemDecoration() {
        private val article_divider = intArrayOf(android.R.attr.divider)
        /**
         * The style must provide a divider drawable, since the non-null assertion makes
         * construction throw otherwise.
         */
        private val mDivider: Drawable = applicationContext.obtainStyledAttributes(
            R.style.ArticleView,
            article_divider
        )
            .getDrawable(0)!!

        /**
         * Called by RecyclerView before the items themselves are drawn, so lines sit beneath the
         * children.
         */
        override fun onDraw(c: Canvas, parent: RecyclerView) {
            drawVerticleLine(c, parent)
        }

        /**
         * Draws a line spanning the height inside the vertical padding, just right of each
         * attached child's right margin and as wide as the drawable's intrinsic width. The last
         * attached child is skipped, so four visible items get three lines.
         */
        private fun drawVerticleLine(c: Canvas, parent: RecyclerView) {
            val top = parent.paddingTop
            val bottom: Int = parent.height - parent.paddingBottom
            val childCount: Int = parent.childCount - 1
            for (i in 0 until childCount) {
                val child: View = parent.getChildAt(i)
                val params: RecyclerView.LayoutParams =
                    child.layoutParams as RecyclerView.LayoutParams
                val left: Int = child.right + params.rightMargin
                val right = left + mDivider.intrinsicWidth
                mDivider.setBounds(left, top, right, bottom)
                mDivider.draw(c)
            }
        }
    }

    /**
     * Groups tags greedily into rows of up to three by comparing measured text widths with the
     * available width. Unused slots hold an empty string and id -1, which the caller treats as
     * empty.
     */
    private fun divideTags(
        tags: Array<String>,
        tagIds: Array<Int>
    ): MutableList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        val combined =
            mutableListOf<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>>()
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        // The screen width is divided by scaledDensity, and then the 24dp padding, converted to
        // pixels and divided the same way, is taken off. Tag widths below are measured with a
        // bare Paint at text size 18 and compared against this value.
        var availableSpace: Float =
            displayMetrics.widthPixels / resources.displayMetrics.scaledDensity
        val padding =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24f,
                resources.displayMetrics
            )
        // For example, with widthPixels 1080 and density and scaledDensity both 3, the space is
        // 360 minus 72/3 = 24, leaving 336.
        availableSpace -= padding / resources.displayMetrics.scaledDensity

        var i = 0
        while (i < tags.size) {
            // A fresh Paint at size 18 measures each tag, and the widths are summed with no
            // allowance for spacing between tags.
            val tagPaint = Paint()
            tagPaint.textSize = 18f
            // With three or more tags left, it tries a row of three, then two, then one. For
            // example, with 336 available and widths 150, 200 and 120, all three sum to 470 and
            // the first two to 350. Both are too wide, so tag1 goes alone and the loop moves one
            // step.
            if (tags.size - (i) >= 3) {
                val tag1 = tags[i]
                val tag2 = tags[i + 1]
                val tag3 = tags[i + 2]

                val width1 = tagPaint.measureText(tag1)
                val width2 = tagPaint.measureText(tag2)
                val width3 = tagPaint.measureText(tag3)

                // Check if all three tags can be combined
                if (width1 + width2 + width3 < availableSpace) {
                    val text = Triple(tag1, tag2, tag3)
                    val ids = Triple(tagIds[i], tagIds[i + 1], tagIds[i + 2])
                    val pair = Pair(text, ids)
                    combined.add(pair)
                    i += 3
                } else if (width1 + width2 < availableSpace) {
                    // Only tag1 and tag2 can be combined
                    val text = Triple(tag1, tag2, "")
                    val ids = Triple(tagIds[i], tagIds[i + 1], -1)
                    val pair = Pair(text, ids)
                    combined.add(pair)
                    i += 2
                } else {
                    // Only tag1 can be added alone
                    val text = Triple(tag1, "", "")
                    val ids = Triple(tagIds[i], -1, -1)
                    val pair = Pair(text, ids)
                    combined.add(pair)
                    i += 1
                }
            } else if (tags.size - (i) == 2) {
                val tag1 = tags[i]
                val tag2 = tags[i + 1]

                val width1 = tagPaint.measureText(tag1)
                val width2 = tagPaint.measureText(tag2)

                // Check if both tags can be combined
                if (width1 + width2 < availableSpace) {
                    // Only tag1 and tag2 can be combined
                    val text = Triple(tag1, tag2, "")
                    val ids = Triple(tagIds[i], tagIds[i + 1], -1)
                    val pair = Pair(text, ids)
                    combined.add(pair)
                    i += 2
                } else {
                    // Only tag1 can be added alone
                    val text = Triple(tag1, "", "")
                    val ids = Triple(tagIds[i], -1, -1)
                    val pair = Pair(text, ids)
                    combined.add(pair)
                    i += 1
                }
            } else if (tags.size - (i) == 1) {
                val tag1 = tags[i]
                val text = Triple(tag1, "", "")
                val ids = Triple(tagIds[i], -1, -1)
                val pair = Pair(text, ids)
                combined.add(pair)
                i += 1
            }
        }

        return combined
    }
    /**
     * Opens the article list filtered by the clicked tag id as CATEGORY_ID, with
     * ArticleType.Type6.
     */
    private fun tagClicked(tag: Int) {
        val intent = Intent(
            this@ArticleViewActivity,
            ArticlesListActivity::class.java
        )
        intent.putExtra("CATEGORY_ID", tag)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivity(intent)
    }
}
