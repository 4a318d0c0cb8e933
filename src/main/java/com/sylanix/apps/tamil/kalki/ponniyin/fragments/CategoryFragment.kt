/*
 * Shows one tab of the launch screen, picked by index from the application's stored category list,
 * and fills its shared layout in one of three ways chosen in onStart by the category title. One
 * title fetches a promo JSON and flattens it into a list of section headers and app rows. A second
 * shows a tab layout and pager of article sub-screens when online. Every other category lists its
 * books. Clicks go back to the host activity through the delegate interfaces cast in onCreate, and
 * article screens are opened through one result launcher that asks the host to show an ad when
 * they return.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.sylanix.apps.tamil.kalki.ponniyin.ArticleType
import com.sylanix.apps.tamil.kalki.ponniyin.LaunchActivity
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.ReaderApplication
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticleViewActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.ArticlesListActivity
import com.sylanix.apps.tamil.kalki.ponniyin.articles.delegates.ArticleHomeDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesAuthorsFragment
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesCategoriesFragment
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesFavouritesFragment
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesHomeFragment
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesLatestFragment
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesTagsFragment
import com.sylanix.apps.tamil.kalki.ponniyin.articles.fragments.ArticlesTrendingFragment
import com.sylanix.apps.tamil.kalki.ponniyin.data.AppData
import com.sylanix.apps.tamil.kalki.ponniyin.data.BookData
import com.sylanix.apps.tamil.kalki.ponniyin.data.CategoryData
import com.sylanix.apps.tamil.kalki.ponniyin.data.PagerData
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchBookDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchPromoDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.delegates.LaunchRefreshDelegate
import com.sylanix.apps.tamil.kalki.ponniyin.dpToPixel
import com.sylanix.apps.tamil.kalki.ponniyin.httpGetJSON
import com.sylanix.apps.tamil.kalki.ponniyin.showImage
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * Also acts as the ArticleHomeDelegate for the article sub-screens, routing their clicks in
 * articleClicked.
 */
class CategoryFragment : Fragment(), ArticleHomeDelegate {

    /**
     * Stays -1 only until newInstance or onCreate sets it; it is then used as an index into
     * app.storeData.categories.
     */
    private var tabIndex = -1
    /**
     * Replaced in onCreate by the stored category at tabIndex; the book adapter reads its pageData
     * for rows and item count.
     */
    private var category = CategoryData()
    private val imageLoader = ImageLoader.getInstance()
    /**
     * Null until onCreate builds it; the book adapter binds no rows while it is null.
     */
    private var imageOptions: DisplayImageOptions? = null

    /**
     * True when ads were removed, either from the stored preference or the app flag, or after
     * hideRemoveAdBanner runs.
     */
    private var hideAdBanner = false
    /**
     * Set by onPause and cleared by onResume, so a promo response that arrives while paused is
     * dropped instead of touching the views.
     */
    var isPaused = false

    /**
     * Needs the fragment to be attached; with no activity the cast of null fails.
     */
    private val app: ReaderApplication by lazy {
        activity?.application as ReaderApplication
    }

    /**
     * Each delegate is the host activity itself, cast in onCreate, so the host must implement all
     * three interfaces or onCreate throws ClassCastException.
     */
    internal var delegateAppPromo: LaunchPromoDelegate? = null
    private var delegate: LaunchRefreshDelegate? = null
    private var delegateBook: LaunchBookDelegate? = null

    /**
     * Both the pager's item count and the tab labels come from this array, so its order must match
     * the positions handled in showArticles' createFragment.
     */
    internal var articleTitles: Array<String> = arrayOf("Home", "Trending", "New", "Favourites", "Categories", "Authors", "Tags")

    companion object {
        // The index is both set on the field and saved in the arguments, so a fragment the system
        // recreates without newInstance can still read it back in onCreate.
        fun newInstance(tabIndex: Int): CategoryFragment {
            val fragment = CategoryFragment()
            fragment.tabIndex = tabIndex
            val args = Bundle()
            args.putInt("INDEX", tabIndex)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // tabIndex is set directly by newInstance, so it is only -1 when the fragment was
        // recreated by the system; then it is read back from the arguments newInstance wrote.
        if (savedInstanceState != null && tabIndex == -1) {
            tabIndex = requireArguments().getInt("INDEX")
        }

        // An index outside the stored category list throws here.
        category = app.storeData.categories[tabIndex]

        // ImageLoader is a process-wide singleton, so only the first fragment to get here
        // configures it.
        if (!imageLoader.isInited) {
            // Create global configuration and initialize ImageLoader with this configuration
            val config = ImageLoaderConfiguration.Builder(activity).build()
            imageLoader.init(config)
        }

        // Reads only the first page entry, so a category with empty pageData throws here; its type
        // picks the placeholder shown when an image fails to load.
        val isAppPage = category.pageData[0] is AppData
        imageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .showImageOnFail(if (isAppPage) R.drawable.no_app else R.drawable.no_image)
            .build()


        hideAdBanner = app.getAdsRemovedBannerPref() || app.adsRemoved

        // Cast once here so later clicks and refreshes need no casts.
        delegate = activity as LaunchRefreshDelegate
        delegateBook = activity as LaunchBookDelegate
        delegateAppPromo = activity as LaunchPromoDelegate
    }


    /**
     * The views exist by now, so each branch can use requireView; the chosen branch depends only
     * on the category title at tabIndex.
     */
    override fun onStart() {
        super.onStart()
        val activity = activity
        if (activity != null) {

            requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).setOnClickListener {
                delegate?.refreshLaunch(tabIndex)
            }

            // Promo branch: online, it hides the refresh button and loads the list; offline, it
            // shows the connection message with the refresh button.
            if (app.storeData.categories[tabIndex].title == "எமது பிற செயலிகள்") {
                if (app.isDeviceOnline()) {

                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility =
                        View.GONE
                    // The request is queued on the main looper, and the callback ignores any
                    // non-200 or failed result, leaving the list empty.
                    Handler(Looper.getMainLooper()).post {
                        httpGetJSON(activity, "https://assets.example/samayal/promo_samayal.json")
                        { success, statusCode, resultJSON, _ ->
                            if (!isPaused && success && statusCode == HttpURLConnection.HTTP_OK && resultJSON != null) {
                                // Flattens sections into one list: for two sections holding 2 and
                                // 1 apps the list is header, app, app, header, app, five entries,
                                // and getItemViewType later tells them apart by isApp.
                                val apps = ArrayList<AppDataPromo>()
                                val sections: JSONArray = resultJSON.getJSONArray("sections")
                                for (i in 0 until sections.length()) {
                                    val sectionJSON = sections.getJSONObject(i)
                                    val appData = AppDataPromo()
                                    appData.setSection(sectionJSON.getString("title"))
                                    apps.add(appData)

                                    val appsArray = sectionJSON.getJSONArray("apps")
                                    for (j in 0 until appsArray.length()) {
                                        val appPromo = AppDataPromo()
                                        appPromo.setApp(appsArray.getJSONObject(j))
                                        apps.add(appPromo)
                                    }
                                }

                                populateAppListView(apps)
                            }
                        }
                    }
                } else {
                    requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility =
                        View.VISIBLE
                }
            } else if (app.storeData.categories[tabIndex].title == "கட்டுரைகள்"
            ) {
                // The pager is shown only while online and before an article has been viewed; the
                // wait text is replaced by showArticles once the pager is attached.
                if (app.isDeviceOnline() && !app.isArticleViewed) {
                    requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fragment_category_check_connection_txt).text =
                        resources.getString(R.string.please_wait)
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.articles_home_list)
                        ?.setVisibility(View.GONE)
                    requireView().findViewById<TabLayout>(R.id.article_home_tab_layout)
                        ?.setVisibility(View.VISIBLE)
                    requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager)
                        ?.setVisibility(View.VISIBLE)
                    showArticles(activity)
                } else {
                    // The connection message shows only while no article has been viewed; for
                    // example, once isArticleViewed is true, takeIf yields null and the layout is
                    // set to GONE, with the refresh button still shown.
                    requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)?.visibility =
                        View.VISIBLE.takeIf { !app.isArticleViewed } ?: View.GONE
                    requireView().findViewById<ImageView>(R.id.fragment_category_refresh_btn).visibility =
                        View.VISIBLE
                }
            } else {
                // Book branch; if the host was not a LaunchBookDelegate the adapter is set to null
                // and the list stays empty.
                requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.articles_home_list).adapter =
                    delegateBook?.let { BookPreviewListAdapter(it) }
            }
        }
    }

    private fun showArticles(activity: FragmentActivity) {
        val viewPager: ViewPager2 = requireView().findViewById(R.id.articles_home_view_pager)
        // FragmentStateAdapter(this) ties the seven sub-screens to this fragment's child fragment
        // manager and lifecycle.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return articleTitles.size
            }

            // Positions 0 to 6 follow articleTitles; any other position falls back to favourites.
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    0 -> ArticlesHomeFragment.newInstance()
                    1 -> ArticlesTrendingFragment()
                    2 -> ArticlesLatestFragment()
                    3 -> ArticlesFavouritesFragment()
                    4 -> ArticlesCategoriesFragment()
                    5 -> ArticlesAuthorsFragment()
                    6 -> ArticlesTagsFragment()
                    else -> ArticlesFavouritesFragment()
                }
            }
        }

        val tabLayout: TabLayout = requireView().findViewById(R.id.article_home_tab_layout)
        // attach links tab selection with pager paging and labels each tab from articleTitles at
        // the same position.
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
            tab.text = articleTitles[position]
        }.attach()

        // Besides showing the pager, this resets the message text from please-wait back to the
        // connection prompt, so a later offline state shows the right text.
        requireView().findViewById<ViewPager2>(R.id.articles_home_view_pager)?.setVisibility(
            View.VISIBLE
        )
        requireView().findViewById<LinearLayout>(R.id.fragment_category_check_connection_layout)
            ?.setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.fragment_category_check_connection_txt)
            ?.setText(resources.getString(R.string.check_internet_message))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    /**
     * The adapter is set inside runOnUiThread whatever thread calls this; if the fragment is
     * detached nothing runs and the call returns null.
     */
    internal fun populateAppListView(apps: List<AppDataPromo>) =
        activity?.runOnUiThread {
            requireView().findViewById<RecyclerView>(R.id.articles_home_list).adapter =
                object : RecyclerView.Adapter<AppPromoViewHolder>() {
                    override fun onCreateViewHolder(
                        parent: ViewGroup,
                        viewType: Int
                    ): AppPromoViewHolder {
                        // View type 0 is an app row and 1 is a section header, as returned by
                        // getItemViewType below; each gets its own layout.
                        return if (viewType == 0) {
                            val rowView = LayoutInflater.from(context).inflate(
                                R.layout.fragment_promo_app, parent, false
                            )
                            AppPromoViewHolder(rowView, viewType, activity!!, delegateAppPromo, apps)
                        } else {
                            val rowView = LayoutInflater.from(context).inflate(
                                R.layout.fragment_promo_title, parent, false
                            )
                            AppPromoViewHolder(rowView, viewType, activity!!, delegateAppPromo, apps)
                        }
                    }

                    override fun onBindViewHolder(holder: AppPromoViewHolder, position: Int) {
                        holder.setAppData(apps[position], activity!!)
                    }

                    override fun getItemCount(): Int {
                        return apps.size
                    }

                    override fun getItemViewType(position: Int): Int {
                        // Header entries come from setSection, which sets isApp false, so they get
                        // type 1.
                        return if (!apps[position].isApp) 1 else 0
                    }
                }
        }

    /**
     * List-style types open ArticlesListActivity with a TYPE extra, and any other type opens a
     * single article, all through the same result launcher.
     */
    override fun articleClicked(id: Int, searchString: String, type: ArticleType) {
        when (type) {
            // Type6 and Type7 pass the id as CATEGORY_ID, while Type8 passes the search text as
            // KEYWORD instead of an id.
            ArticleType.Type6, ArticleType.Type7, ArticleType.Type8 -> {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    if(type == ArticleType.Type6) {
                        putExtra("CATEGORY_ID", id)
                    } else if (type == ArticleType.Type7) {
                        putExtra("CATEGORY_ID", id)
                    } else {
                        putExtra("KEYWORD", searchString)
                    }
                    putExtra("TYPE", type.value)
                })
            }
            ArticleType.Type13 -> {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    putExtra("CATEGORY_ID", id)
                    putExtra("TYPE", type.value)
                })
            }
            ArticleType.Type14 -> {
                startActivityForResult.launch(Intent(activity, ArticlesListActivity::class.java).apply {
                    putExtra("CATEGORY_ID", id)
                    putExtra("TYPE", type.value)
                })
            }
            else -> {
                // The fallback for every remaining type, including any added later, is the
                // single-article screen keyed by ARTICLE_ID.
                startActivityForResult.launch(Intent(activity, ArticleViewActivity::class.java).apply {
                    putExtra("ARTICLE_ID", id)
                })
            }
        }
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created; the callback ignores the result code and asks the host, cast
     * to LaunchActivity, for an ad on every return.
     */
    private val startActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        (activity as LaunchActivity).showArticleAd()
    }

    /**
     * Fields are lateinit because a header row binds only promoTitle; touching the other three on
     * a header throws UninitializedPropertyAccessException, which is why setAppData checks isApp
     * first.
     */
    internal class AppPromoViewHolder(
            rootView: View, viewType: Int, activity: FragmentActivity, delegateAppPromo: LaunchPromoDelegate?,
            apps: List<AppDataPromo>
    ) : RecyclerView.ViewHolder(rootView) {

        lateinit var promoAppIcon: ImageView
        lateinit var promoAppRating: ImageView
        lateinit var promoTitle: TextView
        lateinit var promoSubTitle: TextView

        init {
            if (viewType == 1) {
                promoTitle = rootView.findViewById(R.id.promoTitle)
            } else {
                promoTitle = rootView.findViewById(R.id.fragment_promo_app_title)
                promoSubTitle = rootView.findViewById(R.id.fragment_promo_app_subtitle)
                promoAppRating = rootView.findViewById(R.id.fragment_promo_app_rating)
                promoAppIcon = rootView.findViewById(R.id.fragment_promo_app_icon)
            }

            // Headers are clickable too; the id is read only when the click animation ends, using
            // the row's position at that moment.
            rootView.setOnClickListener {
                val animation = AnimationUtils.loadAnimation(
                    activity,
                    R.anim.button_click
                )
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        delegateAppPromo?.promoClicked(apps[adapterPosition].id)
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                rootView.startAnimation(animation)
            }
        }

        fun setAppData(appDataPromo: AppDataPromo, activity: FragmentActivity) {
            if (appDataPromo.isApp) {
                promoTitle.text = appDataPromo.title
                promoSubTitle.text = appDataPromo.subTitle
                showImage(
                    activity,
                    "https://assets.example/promo/" + appDataPromo.img,
                    promoAppIcon
                )
                // Only 9 and 10 have their own images; any other rating, for example 7, shows the
                // eight image.
                when (appDataPromo.rating) {
                    9 -> promoAppRating.setImageResource(R.drawable.rating_nine)
                    10 -> promoAppRating.setImageResource(R.drawable.rating_ten)
                    else -> promoAppRating.setImageResource(R.drawable.rating_eight)
                }
            } else {
                promoTitle.text = appDataPromo.title
            }
        }
    }

    /**
     * One class holds both row kinds: setSection makes a header with only a title, setApp makes a
     * full app row.
     */
    internal class AppDataPromo {

        var id = ""
        var rating = 10
        var isApp = false
        var title = ""
        var subTitle = ""
        var img = ""

        /**
         * org.json getString and getInt throw JSONException if a key is missing, so one incomplete
         * app entry aborts the whole parse in the promo callback.
         */
        fun setApp(appJSON: JSONObject) {
            isApp = true
            title = appJSON.getString("title")
            subTitle = appJSON.getString("subtitle")
            id = appJSON.getString("id")
            img = appJSON.getString("img_url")
            rating = appJSON.getInt("rating")
        }

        fun setSection(title: String) {
            isApp = false
            this.title = title
        }
    }

    /**
     * Each listener passes the row's adapterPosition along with the category to the book delegate.
     */
    internal class BookPreviewHolder(
        rootView: View,
        category: CategoryData,
        delegate: LaunchBookDelegate,
        activity: FragmentActivity?
    ) :
        RecyclerView.ViewHolder(rootView) {

        var thumbnail: ImageView
        var titleTextView: TextView
        var descTextView: TextView
        var authorTextView: TextView
        var readHearLayout: ConstraintLayout
        var listenButton: Button
        var readButton: Button

        init {
            thumbnail = rootView.findViewById(R.id.fragment_book_thumbnail_img)
            titleTextView = rootView.findViewById(R.id.fragment_section_title)
            authorTextView = rootView.findViewById(R.id.fragment_chapter_title)
            descTextView = rootView.findViewById(R.id.fragment_book_content)
            readHearLayout = rootView.findViewById(R.id.fragment_book_read_heard)
            listenButton = rootView.findViewById(R.id.fragment_book_hear_btn)
            readButton = rootView.findViewById(R.id.fragment_book_read_btn)

            // The delegate call is an argument to performOnClick, so it runs when the argument is
            // evaluated, before the animation starts.
            listenButton.setOnClickListener {
                performOnClick(
                    listenButton, activity!!, delegate.listenBookClicked(category, adapterPosition)
                )
            }

            readButton.setOnClickListener {
                performOnClick(
                    readButton, activity!!, delegate.readBookClicked(category, adapterPosition)
                )
            }

            rootView.setOnClickListener {
                performOnClick(
                    rootView, activity!!, delegate.bookClicked(category, adapterPosition)
                )
            }
        }

        /**
         * Only plays the button_click animation on the view; its listener does nothing and func is
         * not used.
         */
        fun performOnClick(view: View, activity: FragmentActivity, func: Unit) {
            val animation = AnimationUtils.loadAnimation(
                activity,
                R.anim.button_click
            )
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            view.startAnimation(animation)
        }

        /**
         * The author text is a fixed placeholder unless the page is a BookData, which overwrites
         * it with its own author.
         */
        fun setData(
            pageData: PagerData, tabIndex: Int, imageLoader: ImageLoader,
            imageOptions: DisplayImageOptions, activity: FragmentActivity
        ) {
            titleTextView.text = pageData.title
            descTextView.text = pageData.desc
            authorTextView.text = "அருள் மொழியன்"

            if (pageData is BookData) {
                // Audio books show the read and listen buttons and leave room for 2 description
                // lines; other books hide them and allow 4.
                if (pageData.isAudioBook) {
                    readHearLayout.visibility = View.VISIBLE
                    descTextView.maxLines = 2
                } else {
                    readHearLayout.visibility = View.GONE
                    descTextView.maxLines = 4
                }
                authorTextView.text = pageData.author
                // The image URL is built from the book id plus .png, using the shared cache
                // options built in onCreate.
                imageLoader.displayImage(
                    "https://assets.example/books/store/tamil/"
                            + pageData.id + ".png", thumbnail, imageOptions
                )
                // The thumbnail is sized to 80 by 105 dp, and requestLayout applies the changed
                // params.
                thumbnail.layoutParams.apply {
                    height = activity.dpToPixel(105f)
                    width = activity.dpToPixel(80f)
                }
                thumbnail.requestLayout()
            }
        }
    }

    /**
     * Inner so it can read the fragment's category, tabIndex, imageLoader and imageOptions.
     */
    private inner class BookPreviewListAdapter(val bookDelegate: LaunchBookDelegate) :
        RecyclerView.Adapter<BookPreviewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookPreviewHolder {
            val rowView =
                LayoutInflater.from(context).inflate(R.layout.layout_book_list_item, parent, false)
            return BookPreviewHolder(rowView, category, bookDelegate, activity)
        }

        /**
         * If imageOptions is still null or the fragment has lost its activity, the row is left
         * unbound and keeps any old content.
         */
        override fun onBindViewHolder(readerBookPreviewHolder: BookPreviewHolder, position: Int) {
            val data = category.pageData[position]
            imageOptions?.let { options ->
                activity?.let {
                    readerBookPreviewHolder.setData(data, tabIndex, imageLoader, options, it)
                }
            }
        }

        override fun getItemCount(): Int {
            return category.pageData.size
        }
    }

    /**
     * Does nothing and returns null when the view is not created, and in that case hideAdBanner is
     * not set either.
     */
    fun hideRemoveAdBanner() =
        view?.let {
            hideAdBanner = true
            it.findViewById<RelativeLayout>(R.id.fragment_category_remove_ads_banner).visibility =
                View.GONE
        }

    /**
     * Read by the promo callback to discard late responses.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
    }
}
