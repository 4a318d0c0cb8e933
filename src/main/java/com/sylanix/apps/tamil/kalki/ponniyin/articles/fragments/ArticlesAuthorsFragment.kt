/*
 * Fetches a list of article authors as JSON, shows them in a RecyclerView, and opens
 * ArticlesListActivity either for a chosen author or for a keyword typed into a search dialog.
 * onCreateView inflates the layout, binds the views, wires the search button and starts the HTTP
 * request. A successful reply is parsed into (id, name, title) triples and handed to showAuthors,
 * which installs an adapter that reads that list by position. Both a row click and a search
 * confirmation start the list screen through the one result launcher, whose callback asks the host
 * LaunchActivity to show an article ad when that screen returns. onStart clears the application's
 * isArticleViewed flag each time the fragment starts.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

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

class ArticlesAuthorsFragment: Fragment() {

    private lateinit var rootView: View

    /**
     * Views
     */
    private lateinit var fragment_articles_authors_list: RecyclerView
    private lateinit var fragment_category_article_search_btn: ImageView

    /**
     * Data
     */
    private lateinit var app: ReaderApplication

    /**
     * This is registered in a property initializer, so registration happens while the fragment is
     * being constructed, which the Activity Result API requires. The callback ignores the result,
     * so any return from ArticlesListActivity calls showArticleAd, even a cancelled one. The cast
     * requires the host activity to be a LaunchActivity.
     */
    val startActivityForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            (getActivity() as LaunchActivity).showArticleAd()
        }

    companion object {
        fun newInstance(): ArticlesAuthorsFragment {
            return ArticlesAuthorsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_articles_authors, container, false)

        fragment_articles_authors_list = rootView.findViewById(R.id.fragment_articles_authors_list)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)

        val activity = getActivity()
        // Everything below, including the assignment of app, is set up only while the fragment is
        // attached to an activity.
        if (activity != null) {
            app = activity.application as ReaderApplication

            /**
             * Data
             */
            val authorsList = ArrayList<Triple<Int, String, String>>()

            fragment_category_article_search_btn.setOnClickListener {
                val searchDialog = SearchDialog(activity)
                searchDialog.show()
                // When the dialog is confirmed, it returns the keyword. The keyword goes out as
                // KEYWORD with the Type8 value as TYPE, through the shared launcher.
                searchDialog.setDialog("தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்", "India") { keyword ->
                    startActivityForResult.launch(
                        Intent(
                            activity,
                            ArticlesListActivity::class.java
                        ).apply {
                            putExtra("KEYWORD", keyword)
                            putExtra("TYPE", ArticleType.Type8.value)
                        })
                }
            }

            /**
             * Getting the authors list
             */
            httpGetJSON(
                activity,
                "http://api.reader.example/articles/authors"
            ) { success, statusCode, responseObj, responseArray ->
                // A reply that arrives while paused is still shown; only a fragment that has left
                // its activity skips it.
                if (isAdded) {
                    // Rows are built only for a 200 reply whose object is non-empty; any other
                    // outcome leaves the list empty and sets no adapter. getJSONArray, getInt and
                    // getString throw if "authors" or a field of an entry is missing.
                    if (success && statusCode == HttpURLConnection.HTTP_OK && responseObj != null && responseObj.length() > 0) {
                        val authors = responseObj.getJSONArray("authors")
                        for (index in 0 until authors.length()) {
                            authorsList.add(
                                Triple(
                                    authors.getJSONObject(index).getInt(
                                        "id"
                                    ), authors.getJSONObject(index).getString(
                                        "name"
                                    ), authors.getJSONObject(
                                        index
                                    ).getString("title")
                                )
                            )
                        }
                        // The adapter is set once, after every row has been added, so the list is
                        // not changed again while it is shown.
                        showAuthors(activity, authorsList)
                    }
                }
            }
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()

        /**
         * Updating the statics
         */
        app.isArticleViewed = false
    }

    private fun showAuthors(activity: FragmentActivity, authorsList: List<Triple<Int, String, String>>) {
        // The adapter reads authorsList directly, so its count and rows always match the list
        // passed in. The context used in onCreateViewHolder resolves to the fragment's context.
        fragment_articles_authors_list.adapter = object : RecyclerView.Adapter<ArticlesAuthorsViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticlesAuthorsViewHolder {
                val view: View = LayoutInflater.from(context).inflate(R.layout.view_articles_authors, parent, false)
                return ArticlesAuthorsViewHolder(view, authorsList, startActivityForResult, activity)
            }

            override fun onBindViewHolder(holder: ArticlesAuthorsViewHolder, position: Int) {
                holder.setAuthor(authorsList[position], activity)
            }

            override fun getItemCount(): Int {
                return authorsList.size
            }
        }
    }

    /**
     * The holder keeps the whole list, not only its bound row, so its click listener can look up
     * the clicked author's id by position.
     */
    private class ArticlesAuthorsViewHolder    /**
     * Views
     */
    (
        rootView: View,
        authors: List<Triple<Int, String, String>>,
        startActivityForResult: ActivityResultLauncher<Intent>,
        activity: FragmentActivity
    ) : RecyclerView.ViewHolder(rootView) {
        var authorImageView: ImageView = rootView.findViewById(R.id.view_article_view_author_img)
        var authorNameTxt: TextView = rootView.findViewById(R.id.view_article_view_author_name_txt)
        var authorDescTxt: TextView = rootView.findViewById(R.id.view_article_view_author_designation_txt)

        fun setAuthor(author: Triple<Int, String, String>, activity: FragmentActivity) {
            // The image URL is built from the id: an author with id 7 loads author_image/7.png.
            // The second field is shown as the name and the third as the designation.
            showImage(
                activity, "https://media.reader.example/articles/author_image/${author.first}.png",
                authorImageView
            )
            authorNameTxt.text = author.second
            authorDescTxt.text = author.third
        }

        init {
            rootView.setOnClickListener {
                val intent = Intent(
                    activity,
                    ArticlesListActivity::class.java
                )
                // adapterPosition is read when the click happens, so a recycled holder opens the
                // author now bound to it. The list screen gets the Type9 value as TYPE, whereas a
                // search sends Type8.
                intent.putExtra("AUTHOR_ID", authors[adapterPosition].first)
                intent.putExtra("TYPE", ArticleType.Type9.value)
                startActivityForResult.launch(intent)
            }
        }
    }
}
