/*
 * Shows the article categories fetched as JSON, and opens an article list either when a category
 * is tapped or when a search keyword is entered. onCreateView inflates the layout, wires the
 * search button and starts the HTTP request. When a successful reply arrives, the categories list
 * is filled and showCategories installs an adapter over it. The adapter and every view holder
 * share that list and the single startActivityForResult launcher, so each list opened here returns
 * through one callback, which asks the host activity to show an article ad.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.httpGetJSON
import com.sylanix.apps.tamil.kalki.ponniyin.showImage
import java.net.HttpURLConnection

class ArticlesCategoriesFragment : Fragment() {

    private var categoryClick: ((Int) -> Unit)? = null
    private lateinit var rootView: View
    private lateinit var fragment_articles_categories_list: RecyclerView
    private lateinit var fragment_category_article_search_btn: ImageView
    /**
     * Holds pairs of category id and desc in the order the server returns them. The adapter and
     * the view holders index into this same list by position.
     */
    private var categories: MutableList<Pair<Int, String>> = mutableListOf()
    private lateinit var app: ReaderApplication

    companion object {
        /**
         * Builds the fragment and stores the given callback in categoryClick through apply.
         */
        fun newInstance(categoryClick: (Int) -> Unit) =
                ArticlesCategoriesFragment().apply {
                    this.categoryClick = categoryClick
                }

    }

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. The result itself is ignored, and any return from
     * ArticlesListActivity triggers showArticleAd. The cast assumes the host activity is a
     * LaunchActivity.
     */
    val startActivityForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        (activity as LaunchActivity).showArticleAd()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(
                R.layout.fragment_articles_categories_title,
                container,
                false
        )

        fragment_articles_categories_list = rootView.findViewById(R.id.fragment_articles_categories_list)
        fragment_category_article_search_btn = rootView.findViewById(R.id.fragment_category_article_search_btn)
        activity?.let { activity ->
            app = activity.application as ReaderApplication
            // Starting from an empty list each time the view is created keeps a second fetch from
            // appending duplicate categories.
            categories = mutableListOf()
            fragment_category_article_search_btn.setOnClickListener {
                val dialog = SearchDialog(activity)
                dialog.show()
                // The lambda receives the keyword the user entered. It opens the article list with
                // that keyword under KEYWORD and Type8 as TYPE.
                dialog.setDialog(
                    "தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்",
                    "India"
                ) {
                    val intent = Intent(activity, ArticlesListActivity::class.java)
                    intent.putExtra("KEYWORD", it)
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    startActivityForResult.launch(intent)
                }

            }
            // A reply that arrives while paused is still shown; only a fragment that has left
            // its activity skips it.
            httpGetJSON(activity, "http://api.example/articles/categories") { success, statusCode, responseObj, responseArray ->
                if (isAdded) {
                    // Only an HTTP 200 reply with a non-empty object is parsed. Anything else,
                    // such as a 404, leaves the list empty and sets no adapter. With org.json, a
                    // reply lacking a categories array makes getJSONArray throw.
                    if (success && statusCode == HttpURLConnection.HTTP_OK && responseObj != null && responseObj.length() > 0) {
                        responseObj.getJSONArray("categories")
                            .let { responseJSONArray ->
                                val length = responseJSONArray.length()
                                // Each element supplies its id and desc. For example, an element
                                // with id 3 becomes Pair(3, its desc) at the same position.
                                for (i in 0 until length) {
                                    categories.add(
                                        Pair(
                                            responseJSONArray.getJSONObject(i).getInt("id"),
                                            responseJSONArray.getJSONObject(i).getString("desc")
                                        )
                                    )
                                }
                                // The adapter is attached only after every category has been
                                // added, so its first layout already sees the full count.
                                showCategories(activity)
                            }
                    }
                }
            }
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Resets the flag each time the fragment starts. This relies on app having been set in
        // onCreateView.
        app.isArticleViewed = false
    }

    private fun showCategories(activity: FragmentActivity) {
        // Each call replaces the adapter with a new anonymous one that reads the shared categories
        // list.
        fragment_articles_categories_list.adapter = object : RecyclerView.Adapter<ArticlesCategoriesViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesCategoriesViewHolder {
                return ArticlesCategoriesViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.view_article_category, parent, false),
                        categories,
                        startActivityForResult,
                        activity
                )
            }

            override fun onBindViewHolder(holder: ArticlesCategoriesViewHolder, position: Int) {
                // Binding uses only the category id, which selects the image.
                holder.setCategoryImage(categories[position].first, activity)
            }

            override fun getItemCount() = categories.size
        }
    }

    //View Holder
    private class ArticlesCategoriesViewHolder(rootView: View, categories: List<Pair<Int, String>>, startActivityForResult: ActivityResultLauncher<Intent>, activity: FragmentActivity) : RecyclerView.ViewHolder(rootView) {
        var imageView: ImageView = rootView.findViewById(R.id.view_article_category_img)
        init {
            // The listener is attached once per holder, but adapterPosition is read at click time.
            // A recycled holder therefore opens the category it currently shows, sending
            // CATEGORY_ID with Type7 as TYPE.
            rootView.setOnClickListener {
                val intent = Intent(activity, ArticlesListActivity::class.java)
                intent.putExtra("CATEGORY_ID",categories[adapterPosition].first)
                intent.putExtra("TYPE",ArticleType.Type7.value)
                startActivityForResult.launch(intent)
            }
        }

        fun setCategoryImage(id: Int, activity: FragmentActivity) {
            // The image URL is built from the id, so id 5 loads category_5.png.
            showImage(activity,
                "https://cdn.example/articles/ta/CategoryImages/category_$id.png",
                imageView
            )
        }
    }


}
