/*
 * Shows a list of article summaries in a RecyclerView. The list comes either from favourites
 * stored by the application or from pages fetched over HTTP, with filters taken from the launching
 * intent's extras. In the network mode, onCreate builds the adapter and attaches a scroll
 * listener. Near the end of the list, the listener appends a null placeholder and calls
 * fetchArticles, whose response handler removes the placeholder, appends the new items and calls
 * articlesLoaded to notify the adapter. Returning from an article view can show an interstitial
 * ad, driven by a counter shared with the application.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.articles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.adIdInterstitial
import com.sylanix.apps.tamil.kalki.ponniyin.arguments
import com.sylanix.apps.tamil.kalki.ponniyin.defaultIfNotFound
import com.sylanix.apps.tamil.kalki.ponniyin.httpPostJSON
import com.sylanix.apps.tamil.kalki.ponniyin.showMessage
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.MediaPlayerDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.models.ArticlesData
import com.sylanix.apps.tamil.kalki.ponniyin.articles.views.ArticlesHomeAdapter
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

class ArticlesListActivity: AppCompatActivity(),
    ArticleHomeDelegate, MediaPlayerDelegate {

    /**
     * Lazy cast of the Application object; it throws ClassCastException on first use if the
     * application is not a ReaderApplication.
     */
    private val app: ReaderApplication by lazy {
        application as ReaderApplication
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * The same list instance is handed to the adapter, so every change here must be followed by a
     * matching notify call. A null entry marks the loading row at the end, and isLoading keeps it
     * to at most one.
     */
    private var articlesList: MutableList<ArticlesData?> = mutableListOf()
    private lateinit var articlesAdapter: ArticlesHomeAdapter

    /**
     * Total reported by the server; it stays 0 until the first response, so it is both the paging
     * bound and the first-page flag read by articlesLoaded.
     */
    private var totalArticles = 0
    /**
     * Set by the scroll listener and cleared in articlesLoaded, so only one page request is in
     * flight at a time.
     */
    private var isLoading = false
    private val limitArticles = 10
    /**
     * Keeps error dialogs from being shown while the activity is not in the foreground.
     */
    private var isPaused = false
    /**
     * Local copy of the application's counter; it is pre-incremented and written back so the
     * shared value keeps counting across activity instances.
     */
    private var activityOpenCount = 0
    private var interstitialAdMob: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_articles_list)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        activityOpenCount = app.activityOpenCount

        if (!app.adsRemoved)
            prepareAdMobInterstitial()

        // In favourites mode the list is built once from storage; no scroll listener or paging is
        // set up.
        if (intent.getBooleanExtra("FAVOURITES", false)) {
            app.loadFavouriteArticles()
            findViewById<TextView>(R.id.articles_list_header_text).visibility = View.VISIBLE
            if (app.favoriteArticles.isNotEmpty()) {
                val favouriteArticles = convertFavouritesToJSON()
                // The parsed list can still be empty if every stored entry is an empty string or
                // ArticleType.of yields null.
                if (favouriteArticles.isNotEmpty()) {
                    findViewById<RecyclerView>(R.id.articles_home_list).adapter =
                        ArticlesHomeAdapter(app,
                            favouriteArticles as MutableList<ArticlesData?>,
                            this, this, this
                        )
                    findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
                    findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
                } else {
                    showMessage("Sorry!", "No Favourites added") {
                        finish()
                    }
                }
            } else {
                showMessage("Sorry!", "No Favourites added") {
                    finish()
                }
            }
        } else {
            // A freshly created instance starts with an empty list, so this branch runs on
            // creation.
            if (articlesList.size == 0) {
                articlesAdapter = ArticlesHomeAdapter(app,
                    articlesList,
                    this, this, this
                )
                // The adapter must exist first, because prepareRecyclerView attaches it and the
                // scroll listener notifies it.
                prepareRecyclerView()
                fetchArticles()
            }
        }
        app.isArticleViewed = true
    }

    // Each favourite is stored as "id~~title~~short_desc~~thumbnail_url"
    private fun convertFavouritesToJSON(): MutableList<ArticlesData> {
        val favouriteArticles: MutableList<ArticlesData> = mutableListOf()

        for (i in 0 until app.favoriteArticles.size) {
            if (app.favoriteArticles.elementAt(i).isNotEmpty()) {
                val articleStringList = app.favoriteArticles
                    .elementAt(i).split("~~")
                val articleObj = JSONObject()
                // split gives, for "12~~Title~~Desc~~thumb", id 12 and three strings; a
                // non-numeric first field throws NumberFormatException, and fewer than four parts
                // throw IndexOutOfBoundsException.
                articleObj.put("id", articleStringList[0].toInt())
                articleObj.put("title", articleStringList[1])
                articleObj.put("short_desc", articleStringList[2])
                articleObj.put("thumbnail_url", articleStringList[3])

                // Favourites are wrapped with Type11, the same type given to server results in
                // fetchArticles.
                ArticleType.of(ArticleType.Type11.value)?.let { type ->
                    val articleTemp = ArticlesData(type)
                    articleTemp.setData(articleObj)
                    favouriteArticles.add(articleTemp)
                }
            }
        }

        return favouriteArticles
    }

    private fun prepareRecyclerView() {
        val recyclerViewLayoutManager = LinearLayoutManager(this)
        val articlesHomeList: RecyclerView = findViewById(R.id.articles_home_list)

        articlesHomeList.setHasFixedSize(true)
        // Hidden until articlesLoaded reveals it with the first page.
        articlesHomeList.visibility = View.INVISIBLE
        articlesHomeList.layoutManager = recyclerViewLayoutManager
        articlesHomeList.adapter = articlesAdapter

        findViewById<RecyclerView>(R.id.articles_home_list).addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val lastVisibleItem: Int = recyclerViewLayoutManager.findLastVisibleItemPosition()

                // Example: totalArticles 35, 20 rows loaded and last visible position 15, so 15 +
                // 5 >= 20 triggers a fetch. Before the first response totalArticles is 0, so
                // nothing triggers.
                if (articlesList.size < totalArticles && (lastVisibleItem + 5) >= recyclerViewLayoutManager.itemCount && !isLoading) {
                    isLoading = true
                    // The placeholder becomes the last row; fetchArticles leaves it out of the
                    // offset and the response handler removes it.
                    articlesList.add(null)
                    articlesAdapter.notifyItemInserted(articlesList.size - 1)
                    fetchArticles()
                }
            }
        })
    }

    private fun fetchArticles() {
        if (app.isDeviceOnline()) {
            // Example: 20 articles plus the placeholder give size 21, so offset 20.
            val offset = if (articlesList.contains(null)) articlesList.size - 1 else articlesList.size
            val postData = JSONObject()
            postData.put("paging", JSONObject().arguments(
                mapOf(
                    "offset" to offset,
                    "limit" to limitArticles
                )
            ))

            val postFilter = JSONObject()
            val postFilterArray = JSONArray()

            // A missing TYPE uses 6; any value not matched below sends the request with paging
            // only and no filter.
            when (intent.getIntExtra("TYPE", 6)) {
                ArticleType.Type6.value -> {
                    postFilterArray.put(intent.getIntExtra("CATEGORY_ID", 1))
                    postFilter.put("tag_id", postFilterArray)
                    postData.put("filter", postFilter)
                }
                ArticleType.Type7.value,
                ArticleType.Type13.value,
                ArticleType.Type14.value -> {
                    postFilterArray.put(intent.getIntExtra("CATEGORY_ID", 1))
                    postFilter.put("category_id", postFilterArray)
                    postData.put("filter", postFilter)
                }
                ArticleType.Type8.value -> {
                    postFilter.put("search", intent.getStringExtra("KEYWORD"))
                    postData.put("filter", postFilter)
                }
                ArticleType.Type9.value -> {
                    // A missing AUTHOR_ID filters by author 4.
                    postFilter.put("author_id", intent.getIntExtra("AUTHOR_ID", 4))
                    postData.put("filter", postFilter)
                }
            }

            httpPostJSON(this@ArticlesListActivity, "http://api.example/articles/list", postData) { success, statusCode, response, responseArray ->
                if (success) {
                    if (statusCode == HttpURLConnection.HTTP_OK && response != null) {
                        // Drop the loading placeholder added while scrolling
                        if (articlesList.size > 0 && articlesList[articlesList.size - 1] == null) {
                            articlesList.removeAt(articlesList.size - 1)
                            // After removeAt, size equals the removed row's former index, so this
                            // notifies the right position.
                            articlesAdapter.notifyItemRemoved(articlesList.size)
                        }

                        // getJSONArray throws JSONException if the response has no "articles"
                        // array.
                        val articleResponseList = response.getJSONArray("articles")
                        for (i in 0 until articleResponseList.length()) {
                            val article = articleResponseList.getJSONObject(i)
                            ArticleType.of(ArticleType.Type11.value)?.let { type ->
                                val articleTemp = ArticlesData(type)
                                articleTemp.setData(article)
                                articlesList.add(articleTemp)
                            }
                        }

                        // The page length lets articlesLoaded compute the inserted range.
                        articlesLoaded(response.defaultIfNotFound("total", 0) as Int, articleResponseList.length())

                        // Any empty page, first or later, closes the activity after the dialog.
                        if (articleResponseList.length() == 0 && !isPaused) {
                            showMessage("Sorry", "No Articles Found") {
                                finish()
                            }
                        }
                    }
                } else if (!isPaused) {
                    // A failed request or an error status ends the loading as being offline does.
                    showMessage("Sorry", "Please Check your internet connection and try again") {
                        finish()
                    }
                }
            }
        } else {
            if (!isPaused)
                showMessage("Sorry", "Please Check your internet connection and try again") {
                    finish()
                }
        }
    }

    private fun articlesLoaded(totalCount: Int, pageCount: Int) {
        isLoading = false
        // totalArticles is still 0 only after the first response, so the first page reveals the
        // list and redraws everything; later pages notify the range of rows they appended.
        if (totalArticles == 0) {
            findViewById<ProgressBar>(R.id.article_list_progress).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.article_list_progress_text).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
            articlesAdapter.notifyDataSetChanged()
        } else {
            // Example: 20 rows, then a page of 10 is appended, so size is 30 and rows 20 to 29 are
            // notified.
            articlesAdapter.notifyItemRangeInserted(articlesList.size - pageCount, pageCount)
        }

        // Assigned after the check, so the first-page test above sees 0 only on the first
        // response.
        totalArticles = totalCount
    }

    // Shows an interstitial on every fourth return from an article
    private val startActivityForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val counter = app.activityOpenCount
        // Each branch hides this view again, except the one that shows an ad, where the ad's
        // callbacks hide it.
        showLoadingView()
        if (!app.adsRemoved) {
            // Example: counter 3 is not a multiple of 4, so the view is hidden and the counter
            // becomes 4; on the next return 4 % 4 == 0, so the ad is shown and the counter becomes
            // 5.
            if (counter % 4 == 0) {
                if (interstitialAdMob != null) {
                    setCallBack()
                    interstitialAdMob?.show(this)
                    app.activityOpenCount = ++activityOpenCount
                } else {
                    hideLoadingView()
                }
            } else {
                hideLoadingView()
                app.activityOpenCount = ++activityOpenCount
            }
        } else {
            hideLoadingView()
        }
    }

    /**
     * Only the id is passed on; searchString and type are not used here.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        startActivityForResult.launch(Intent(this, ArticleViewActivity::class.java).apply {
            putExtra("ARTICLE_ID", id)
        })
    }

    /**
     * Audio playback is not handled in this list.
     */
    override fun onPlay(position: Int, playOrPauseButtonImageView: ImageView?) {}

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }

    private fun hideLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.VISIBLE
    }

    private fun showLoadingView() {
        findViewById<RelativeLayout>(R.id.article_list_loading_layout).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.articles_home_list).visibility = View.GONE
    }

    private fun prepareAdMobInterstitial() {
        val adRequest = AdRequest.Builder().build()

        // Loading is asynchronous; interstitialAdMob stays null until onAdLoaded, so a return
        // before then counts as "no ad ready".
        InterstitialAd.load(this, adIdInterstitial, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAdMob = null
                hideLoadingView()
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAdMob = interstitialAd
            }
        })
    }

    private fun setCallBack() {
        // Set just before show so the callbacks refer to the ad about to be displayed.
        interstitialAdMob?.fullScreenContentCallback = object: FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                hideLoadingView()
                // Loads the next ad once this one is dismissed, because the shown ad was cleared
                // and cannot be reused.
                prepareAdMobInterstitial()
                hideLoadingView()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                hideLoadingView()
            }

            override fun onAdShowedFullScreenContent() {
                // Clearing the reference once shown keeps the same ad from being shown again.
                interstitialAdMob = null
            }
        }
    }
}
