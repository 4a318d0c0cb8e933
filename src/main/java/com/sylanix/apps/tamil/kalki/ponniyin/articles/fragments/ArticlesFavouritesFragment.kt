/*
 * Lists the user's saved favourite articles and opens articles or keyword searches from that list.
 * On every start, the fragment reloads the favourites held by ReaderApplication. It turns each
 * stored string into an ArticlesData by way of a JSONObject, then hands the results to
 * ArticlesHomeAdapter, which calls articleClicked when an article is tapped. The search dialog and
 * article clicks both launch activities through one shared result launcher. That launcher's
 * callback ignores the result and asks the host LaunchActivity to show an ad.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import org.json.JSONObject

class ArticlesFavouritesFragment : Fragment(), ArticleHomeDelegate, MediaPlayerDelegate {

    private lateinit var rootView: View
    private lateinit var articles_favourites_list: RecyclerView
    private lateinit var fragment_category_article_search_btn: ImageView
    private lateinit var app: ReaderApplication
    var isPaused: Boolean = false
    /**
     * This is registered as a property initializer so that it exists before the fragment is
     * created, as the Activity Result API requires. The callback casts the host activity to
     * LaunchActivity, so this fragment must be hosted by one.
     */
    val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            (getActivity() as LaunchActivity).showArticleAd()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_articles_favourites, container, false)
        articles_favourites_list = rootView.findViewById(R.id.articles_favourites_list)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)
        return rootView
    }

    /**
     * This work is done in onStart so that favourites changed in a launched activity are reloaded,
     * and the adapter is rebuilt, each time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        getActivity()?.let { activity ->
            app = activity.application as ReaderApplication
            app.loadFavouriteArticles()

            // The listener is set again on every start, which replaces the previous listener.
            fragment_category_article_search_btn.setOnClickListener {
                val searchDialog = SearchDialog(activity)
                searchDialog.show()
                searchDialog.setDialog("தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்", "India",
                    {searchString ->
                        val i = Intent(activity, ArticlesListActivity::class.java)
                        i.putExtra("KEYWORD", searchString)
                        i.putExtra("TYPE", ArticleType.Type8.value)
                        startActivityForResult.launch(i)
                    }
                )
            }


            // The list goes back to its layout's hidden state, so a removed last favourite is not
            // left showing; it is only made visible once at least one entry converts.
            articles_favourites_list.visibility = View.INVISIBLE
            if (app.favoriteArticles.isNotEmpty()) {
                val favouriteArticles = convertFavouritesToJSON()
                // This is checked again because entries that are empty strings are skipped. For
                // example, a store holding only "" converts to nothing, and the list stays hidden.
                if (favouriteArticles.isNotEmpty()) {
                    // The cast only widens the element type for the adapter; the same list object
                    // is passed.
                    val adapter = ArticlesHomeAdapter(app, favouriteArticles as MutableList<ArticlesData?>, activity, this, this)
                    articles_favourites_list.adapter = adapter
                    articles_favourites_list.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        fun newInstance(): ArticlesFavouritesFragment {
            return ArticlesFavouritesFragment()
        }
    }

    // Each stored favourite is "id~~title~~short_desc~~thumbnail_url"
    private fun convertFavouritesToJSON(): MutableList<ArticlesData> {
        var favouriteArticles: MutableList<ArticlesData> = mutableListOf()

        for (i in 0 until app.favoriteArticles.size) {
            if (app.favoriteArticles.elementAt(i).isNotEmpty()) {
                // For example, "12~~Title~~Desc~~thumb" gives id 12, title "Title", short_desc
                // "Desc" and thumbnail_url "thumb". Parts after the fourth are ignored, and the
                // first part must parse as an Int.
                val data = app.favoriteArticles.elementAt(i).split("~~")
                val article = JSONObject()
                article.put("id", data[0].toInt())
                article.put("title", data[1])
                article.put("short_desc", data[2])
                article.put("thumbnail_url", data[3])
                // Every entry gets the same type, so if this returns null then no favourite is
                // added.
                val articleType = ArticleType.of(ArticleType.Type11.value)
                if(articleType != null) {
                    val articlesData = ArticlesData(articleType)
                    articlesData.setData(article)
                    favouriteArticles.add(articlesData)
                }
            }
        }
        return favouriteArticles
    }

    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        // Only the id is passed to the viewer. Returning from it still runs the launcher's ad
        // callback.
        val i = Intent(getActivity(), ArticleViewActivity::class.java)
        i.putExtra("ARTICLE_ID", id)
        startActivityForResult.launch(i)
    }

    override fun onPause() {
        super.onPause()
        // This stays true from onPause until the next onResume.
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?) {
    }
}
