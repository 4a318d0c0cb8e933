/*
 * Loads the web page given in the "notif_url" intent extra into a WebView and logs an analytics
 * event named after that URL. If the extra is missing, it shows a dialog and closes the screen
 * once the user taps OK.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.analytics.FirebaseAnalytics

class HTMLActivity : AppCompatActivity() {

    private val app by lazy {
        application as ReaderApplication
    }

    private lateinit var firebaseAnalytics : FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        if(!app.adsRemoved) {
            val adView = findViewById<LinearLayout>(R.id.html_adBanner)
            showBanner(this, adView)
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The event name is "html_" followed by the full URL. The run branch handles a missing
        // extra; an empty string still goes to loadUrl.
        intent.getStringExtra("notif_url")?.let { url ->
            findViewById<WebView>(R.id.web_view_html).loadUrl(url)
            sendFirebaseEvent(firebaseAnalytics, "html_$url")
        } ?: run {
            // The OK action runs finish on the UI thread, so the screen closes only after the user
            // dismisses the dialog.
            informUser("மன்னிக்கவும்", "தங்கள் தேடிய தகவல் எங்களிடம் தற்போது இல்லை", "OK" to { runOnUiThread{ finish() } })
        }


    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
