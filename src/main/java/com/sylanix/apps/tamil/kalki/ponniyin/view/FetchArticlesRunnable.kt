/*
 * Loads the articles home feed for a CategoryFragment and, on success, fills the fragment's
 * article list and sets up its home screen: search and favourites buttons shown, connection panel
 * hidden, and a new ArticlesHomeAdapter on the list. Nothing runs when the fragment has no
 * activity, and the adapter is handed the same articles list the fragment holds. A failed or empty
 * response only shows a retry message.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.view

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticlesHomeAdapter
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.httpGetJSON
import com.sylanix.apps.tamil.kalki.ponniyin.showMessage

internal class FetchArticlesRunnable(private val fragment: CategoryFragment) :
    Runnable {
    override fun run() {
        val activity = fragment.activity
        if (activity != null) {
            httpGetJSON(activity, "http://api.publisher.example/articles/home") { status, status_code, data, _ ->
                // The fragment may have lost its view (left or detached) before the answer came.
                if (fragment.view == null) return@httpGetJSON
                // Success needs a true status, HTTP 200, a non-null body and at least one key in
                // it; anything else goes to the message branch. If the view was gone, the earlier
                // return skips both branches, so no message appears.
                if (status && status_code == 200 && data != null && data.length() > 0) {
                    val result = data.getJSONArray("home")
                    // A new list replaces any earlier one on each successful fetch, so repeated
                    // runs do not append duplicates.
                    fragment.articles = ArrayList()
                    for (i in 0 until result.length()) {
                        val item = result.getJSONObject(i)
                        val type = ArticleType.of(item.getInt("type"))
                        // Items whose numeric type ArticleType.of does not map are dropped, so the
                        // list can be shorter than the home array; each kept item carries its
                        // whole JSON object.
                        if (type != null) {
                            fragment.articles.add(ArticlesData(type).also {
                                it.data = item
                            })
                        }
                    }

                    // The view is dereferenced with !!, which the check above makes safe.
                    fragment.view!!.findViewById<View>(R.id.fragment_category_article_favourites_btn)
                        .visibility = View.VISIBLE
                    fragment.view!!.findViewById<View>(R.id.fragment_category_article_search_btn)
                        .visibility = View.VISIBLE
                    // Resets the connection panel: hidden, with the standard check-internet text.
                    fragment.view!!
                        .findViewById<View>(R.id.fragment_category_check_connection_layout)
                        .visibility = View.GONE
                    (fragment.view!!
                        .findViewById<View>(R.id.fragment_category_check_connection_txt) as TextView)
                        .text = fragment.resources.getString(R.string.check_internet_message)
                    fragment.view!!.findViewById<View>(R.id.fragment_category_article_favourites_btn)
                        .setOnClickListener {
                            val i =
                                Intent(activity, ArticlesListActivity::class.java)
                            i.putExtra("FAVOURITES", true)
                            fragment.startActivity(i)
                        }
                    fragment.view!!.findViewById<View>(R.id.fragment_category_article_search_btn)
                        .setOnClickListener {
                            val searchDialog =
                                SearchDialog(activity)
                            searchDialog.show()
                            // The search launch waits for the dialog's callback with the entered
                            // keyword and asks the list screen for the Type8 article type; the
                            // request code is the fragment's loadInterstitialAd value, so the
                            // result returns to the fragment under that code.
                            searchDialog.setDialog { keyword: String ->
                                val intent =
                                    Intent(activity, ArticlesListActivity::class.java)
                                intent.putExtra("KEYWORD", keyword)
                                intent.putExtra("TYPE", ArticleType.Type8.value)
                                fragment.startActivityForResult(
                                    intent,
                                    fragment.loadInterstitialAd
                                )
                            }
                        }

                    fragment.view!!
                        .findViewById<RecyclerView>(R.id.articles_home_list)
                        .adapter =
                        ArticlesHomeAdapter(
                            fragment.app,
                            fragment.articles,
                            activity, fragment,
                            fragment
                        )
                    val rcv =
                        fragment.view!!.findViewById<RecyclerView>(R.id.articles_home_list)
                    // A maximum of zero for this view type keeps its rows out of the recycled
                    // pool, so they are inflated fresh instead of being reused.
                    rcv.recycledViewPool.setMaxRecycledViews(ArticleType.Type15.value, 0)
                    fragment.view!!.findViewById<View>(R.id.articles_home_list)
                        .setVisibility(View.VISIBLE)
                } else {
                    // The error dialog is posted to the UI thread through the activity.
                    activity.runOnUiThread {
                        showMessage(
                            activity,
                            "Sorry!",
                            "Please try again later!"
                        ) { }
                    }
                }
            }
        }
    }
}
