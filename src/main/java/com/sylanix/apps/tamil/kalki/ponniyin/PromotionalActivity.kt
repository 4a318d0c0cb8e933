/*
 * Shows a list of other apps to download, fetched as JSON from a promo server. onCreate logs an
 * analytics event, shows a banner unless ads are removed, shows a loading dialog, then requests
 * the JSON. On success the sections are flattened into one list of AppData, and populateListView
 * puts that list behind an adapter with two row layouts and a tap handler. On failure a message is
 * shown and the activity closes. The dialog is dismissed in both cases.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylanix.apps.tamil.kalki.ponniyin.dialog.LoadingDialog
import org.json.JSONObject
import java.net.HttpURLConnection

class PromotionalActivity : AppCompatActivity() {
    private val app: ReaderApplication by lazy { application as ReaderApplication }

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_list)

        // Forces the light theme for the whole app, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sendFirebaseEvent(firebaseAnalytics, "promotional")

        // The banner is skipped once the app records that ads were removed.
        if (!app.adsRemoved) {
            val adBgBanner: LinearLayout = findViewById<LinearLayout>(R.id.promo_ad_banner)
            showBanner(this, adBgBanner)
        }

        val dialog = LoadingDialog(this)
        dialog.show()
        dialog.setDialog("Please wait", "We are loading our list of other apps that you can download and support us.")

        // Posting to the main looper makes the request start only after the current main-thread
        // message ends, so after onCreate has returned with the dialog already shown.
        Handler(Looper.getMainLooper()).post {
            httpGetJSON(this, "https://promo-cdn.example/samayal/promo_samayal.json") { success, code, response, responseArray ->
                if (this.isDestroyed) {
                    return@httpGetJSON
                }
                dialog.dismiss()
                // A failed request, a status other than 200, or a null body all lead to the error
                // branch.
                if (success && code == HttpURLConnection.HTTP_OK && response != null) {
                    // each section contributes a title row followed by its app rows
                    val apps = ArrayList<AppData>()
                    val sections = response.getJSONArray("sections")
                    for (i in 0 until sections.length()) {
                        val sectionData = sections.getJSONObject(i)
                        val appData = AppData()
                        appData.setSection(sectionData.getString("title"))
                        apps.add(appData)
                        val sectionApps = sectionData.getJSONArray("apps")
                        for (j in 0 until sectionApps.length()) {
                            val appItem = AppData()
                            appItem.setApp(sectionApps.getJSONObject(j))
                            apps.add(appItem)
                        }
                    }
                    populateListView(apps)
                } else {
                    // The reply is handled on the UI thread because the code does not assume the
                    // callback runs there.
                    runOnUiThread {
                        showMessage("Internet Issue", "Please check your connectivity and try again.") { finish() }
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    internal fun populateListView(apps: List<AppData>) {
        // Runs on the UI thread so this method can be called from any thread, including the reply
        // callback.
        runOnUiThread {
            findViewById<ListView>(R.id.list_promotional).let { listView ->
                listView.adapter = object : BaseAdapter() {
                    override fun getCount(): Int { return apps.size }
                    override fun getItem(position: Int): Any { return apps[position] }
                    override fun getItemId(position: Int): Long { return position.toLong() }
                    // There are two view types, and getItemViewType returns 1 for app rows and 0
                    // for title rows. ListView then recycles a row only into a position of the
                    // same type, so the reused view always has the layout that getView expects.
                    override fun getViewTypeCount(): Int { return 2 }
                    override fun getItemViewType(position: Int): Int {
                        return if(apps[position].isApp) {
                            1
                        } else {
                            0
                        }
                    }
                    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
                        val isListItem = apps[position].isApp
                        val rowView = view ?: layoutInflater.inflate(if(isListItem) R.layout.view_promo_app_list else R.layout.view_title_promo_app_list, null)
                        if(isListItem) {
                            val imgUrl =  "https://promo-cdn.example/promo/${apps[position].img}"
                            val imgView = rowView.findViewById<ImageView>(R.id.appIcon)
                            showImage(this@PromotionalActivity, imgUrl, imgView)
                            rowView.findViewById<TextView>(R.id.appTitle).text = apps[position].title
                            rowView.findViewById<TextView>(R.id.appSubtitle).text = apps[position].subTitle
                            // Only 10 and 9 have their own image; any other value, 7 for example,
                            // shows the eight image.
                            rowView.findViewById<ImageView>(R.id.appRating).setImageResource(when (apps[position].rating) { 10 -> R.drawable.rating_ten; 9 -> R.drawable.rating_nine; else -> R.drawable.rating_eight  })
                        } else {
                            rowView.findViewById<TextView>(R.id.promoTitle).text = apps[position].title
                        }
                        return rowView
                    }
                }
            }
            // The tap position indexes the same apps list the adapter uses, so it maps straight to
            // the AppData that was tapped.
            findViewById<ListView>(R.id.list_promotional).setOnItemClickListener { _, _, position, _ ->
                // A section title row names no app, so a tap on it opens nothing.
                if (!apps[position].isApp) return@setOnItemClickListener
                sendFirebaseEvent(firebaseAnalytics, apps[position].title)
                openPlayStore(apps[position].id)
            }
        }
    }

    /**
     * One row of the list. setSection makes a title row that uses only title. setApp makes an app
     * row filled from JSON; rating defaults to 10 until setApp reads it.
     */
    class AppData {
        var isApp = false
        var title: String = ""
        var subTitle: String = ""
        var id: String = ""
        var img: String = ""
        var rating: Int = 10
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
}
