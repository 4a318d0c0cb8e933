/*
 * Fetches a list of article tags as JSON and lays them out in rows of up to three tappable labels.
 * A tap on a tag, or a keyword typed into the search dialog, opens the article list activity.
 * onCreateView inflates the layout, wires the search button and starts the request. Its callback
 * fills parallel name and id arrays and hands them to showTags, which asks divideTags to group
 * them by measured text width and inflates one three-slot row per group. Tag taps and searches
 * share one launcher, whose result callback asks LaunchActivity to show an article ad.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.SearchDialog
import com.sylanix.apps.tamil.kalki.ponniyin.httpGetJSON
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

class ArticlesTagsFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var article_view_root_layout: LinearLayout
    private lateinit var fragment_category_article_search_btn: ImageView

    /**
     * Assigned inside onCreateView from the host activity's application, and read later by
     * onStart.
     */
    private lateinit var app: ReaderApplication

    /**
     * Registered while the fragment is being constructed, because registerForActivityResult must
     * be called before the fragment is created. The returned result is ignored, so any return,
     * including a cancel, triggers the ad. The cast requires the host to be LaunchActivity.
     */
    val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        (activity as LaunchActivity).showArticleAd()
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_articles_tags, container, false)
        fragment_category_article_search_btn =
            rootView.findViewById(R.id.fragment_category_article_search_btn)
        article_view_root_layout = rootView.findViewById(R.id.article_view_root_layout)


        activity?.let { activity ->
            app = activity.application as ReaderApplication

            fragment_category_article_search_btn.setOnClickListener {
                // The dialog is shown first and then configured with a prompt and a hint; the
                // lambda receives the keyword the user enters.
                val dialog = SearchDialog(activity)
                dialog.show()
                dialog.setDialog("தங்கள் தேடுதல் வார்த்தையை ஆங்கிலத்தில் தரவும்", "India") { keyword ->
                    val intent = Intent(activity, ArticlesListActivity::class.java)
                    intent.putExtra("KEYWORD", keyword)
                    // Type8 marks a keyword search, while tagClicked sends Type6 with a
                    // CATEGORY_ID instead of a KEYWORD.
                    intent.putExtra("TYPE", ArticleType.Type8.value)
                    startActivityForResult.launch(intent)
                }
            }

            val tags = ArrayList<Triple<Int, String, String>>()
            httpGetJSON(
                activity,
                "http://api.reader-service.example/articles/tags",
                { status: Boolean, code: Int, responseObj: JSONObject?, responseArray: JSONArray? ->
                    // A response that arrives while paused still adds its rows; only a
                    // fragment that has left its activity skips it.
                    if (isAdded) {
                        // A failed request, a non-200 code or an empty object adds nothing, so the
                        // area stays empty with no message.
                        if (status && code == HttpURLConnection.HTTP_OK) {
                            if (responseObj != null && responseObj.length() > 0) {
                                // Expects a "tags" array of objects with id, name and desc.
                                // getJSONArray, getInt and getString throw JSONException when a
                                // key is missing.
                                val tagJsons = responseObj.getJSONArray("tags")
                                // Both arrays are filled at the same index i, so name i always
                                // pairs with id i when divideTags groups them.
                                val tagArray = Array(tagJsons.length()) { "" }
                                val tagIdArray = Array(tagJsons.length()) { 0 }
                                for (i in 0 until tagJsons.length()) {
                                    tags.add(
                                        Triple(
                                            tagJsons.getJSONObject(i).getInt("id"),
                                            tagJsons.getJSONObject(i).getString("name"),
                                            tagJsons.getJSONObject(i).getString("desc")
                                        )
                                    )
                                    tagArray[i] = tagJsons.getJSONObject(i).getString("name")
                                    tagIdArray[i] = tagJsons.getJSONObject(i).getInt("id")
                                }
                                // Appends rows to whatever article_view_root_layout already holds,
                                // once per response.
                                showTags(tagArray, tagIdArray)
                            }
                        }
                    }
                }
            )
        }


        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment starts, including after returning from an article list, so
        // the flag is cleared on every start.
        app.isArticleViewed = false
    }

    @SuppressLint("InflateParams")
    private fun showTags(tagNames: Array<String>, tagIds: Array<Int>) {
        // Each group pairs a triple of names with a triple of ids. An empty name with id -1 marks
        // an unused slot.
        val tagRows = divideTags(tagNames, tagIds)
        for (row in tagRows.indices) {
            val view = layoutInflater.inflate(
                R.layout.view_article_view_tag3,
                article_view_root_layout,
                false
            )
            // The row layout always has three slots. A slot with an empty name keeps the layout's
            // default visibility, so a real tag whose name is empty is treated like an unused
            // slot.
            val tagText1 = view.findViewById<TextView>(R.id.view_article_tag1_txt)
            val tagText2 = view.findViewById<TextView>(R.id.view_article_tag2_txt)
            val tagText3 = view.findViewById<TextView>(R.id.view_article_tag3_txt)
            if (tagRows[row].first.first.isNotEmpty()) {
                tagText1.visibility = View.VISIBLE
                tagText1.text = tagRows[row].first.first
                // The id is stored in the view's tag so the click listener can read it back as an
                // Int.
                tagText1.tag = tagRows[row].second.first
                tagText1.setOnClickListener {
                    tagClicked(tagText1.tag as Int)
                }
            }
            if (tagRows[row].first.second.isNotEmpty()) {
                tagText2.visibility = View.VISIBLE
                tagText2.text = tagRows[row].first.second
                tagText2.tag = tagRows[row].second.second
                tagText2.setOnClickListener {
                    tagClicked(tagText2.tag as Int)
                }
            }
            if (tagRows[row].first.third.isNotEmpty()) {
                tagText3.visibility = View.VISIBLE
                tagText3.text = tagRows[row].first.third
                tagText3.tag = tagRows[row].second.third
                tagText3.setOnClickListener {
                    tagClicked(tagText3.tag as Int)
                }
            }
            // Rows are added in the order divideTags returns them, which keeps the server's tag
            // order.
            article_view_root_layout.addView(view)
        }
    }

    /**
     * categoryId is the tag id from the response, passed on as CATEGORY_ID.
     */
    private fun tagClicked(categoryId: Int) {
        val intent = Intent(activity, ArticlesListActivity::class.java)
        intent.putExtra("CATEGORY_ID", categoryId)
        intent.putExtra("TYPE", ArticleType.Type6.value)
        startActivityForResult.launch(intent)
    }

    // Groups the tags into rows of up to three that fit within the screen width
    private fun divideTags(tags: Array<String>, tagIds: Array<Int>): List<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> {
        val divisionArray: ArrayList<Pair<Triple<String, String, String>, Triple<Int, Int, Int>>> =
            ArrayList()
        val displayMetrics = DisplayMetrics()
        // On API 30 and above, the real metrics come from the activity's display. Older versions
        // use the deprecated defaultDisplay. If the activity is null, widthPixels stays 0, width
        // goes negative and every row holds one tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display?.getRealMetrics(displayMetrics)
        } else {
            @Suppress("DEPRECATION")
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        }
        // Available width is the screen width minus 24dp converted to pixels, divided by the
        // scaled density.
        val width =
            (displayMetrics.widthPixels - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24.0f,
                resources.displayMetrics
            )) / resources.displayMetrics.scaledDensity


        var i = 0
        while (i < tags.size) {
            // Each tag is measured in pixels at a text size of 18, and the measured widths are
            // compared against width.
            val paint = Paint()
            paint.textSize = 18f
            // The grouping is greedy. It tries three tags, then two, then one. For example, with
            // measured widths 100, 120 and 90 and a width of 300, the three sum to 310, which is
            // not below 300. The first two sum to 220, so that row holds two tags and i advances
            // by 2.
            when {
                // The single-tag fallback places tags[i] even when it alone is wider than width,
                // so i always advances and the loop ends.
                tags.size - i >= 3 -> {
                    if ((paint.measureText(tags[i]) + paint.measureText(tags[i + 1]) + paint.measureText(
                            tags[i + 2]
                        )) < width
                    ) {
                        divisionArray.add(
                            Pair(
                                Triple(tags[i], tags[i + 1], tags[i + 2]),
                                Triple(tagIds[i], tagIds[i + 1], tagIds[i + 2])
                            )
                        )
                        i += 3
                    } else if ((paint.measureText(tags[i]) + paint.measureText(tags[i + 1])) < width) {
                        divisionArray.add(
                            Pair(
                                Triple(tags[i], tags[i + 1], ""),
                                Triple(tagIds[i], tagIds[i + 1], -1)
                            )
                        )
                        i += 2
                    } else {
                        divisionArray.add(Pair(Triple(tags[i], "", ""), Triple(tagIds[i], -1, -1)))
                        i += 1
                    }
                }
                // With exactly two tags left, the same two-or-one test applies without reading
                // past the end of the array.
                tags.size - i == 2 -> {
                    if ((paint.measureText(tags[i]) + paint.measureText(tags[i + 1])) < width) {
                        divisionArray.add(
                            Pair(
                                Triple(tags[i], tags[i + 1], ""),
                                Triple(tagIds[i], tagIds[i + 1], -1)
                            )
                        )
                        i += 2
                    } else {
                        divisionArray.add(Pair(Triple(tags[i], "", ""), Triple(tagIds[i], -1, -1)))
                        i += 1
                    }
                }
                // A lone last tag always gets its own row.
                tags.size - i == 1 -> {
                    divisionArray.add(Pair(Triple(tags[i], "", ""), Triple(tagIds[i], -1, -1)))
                    i += 1
                }
            }
        }

        // An empty tags array skips the loop and returns an empty list, so showTags adds no rows.
        return divisionArray
    }

    companion object {
        /**
         * Takes no arguments; all data is fetched in onCreateView.
         */
        fun newInstance() = ArticlesTagsFragment()
    }
}
