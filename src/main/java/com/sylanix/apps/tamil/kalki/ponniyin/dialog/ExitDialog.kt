/*
 * Shows an exit confirmation with an optional native ad. refreshNativeAd loads an ad in the
 * background and keeps the newest one. setDialog puts whichever ad is held into the container and
 * wires the two buttons. removeNativeAd drops the ad and hides the container. The held ad is the
 * only state these share, so an ad that arrives after setDialog runs appears only on the next
 * setDialog call.
 */
package com.sylanix.apps.tamil.kalki.ponniyin.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.sylanix.apps.tamil.kalki.ponniyin.R
import com.sylanix.apps.tamil.kalki.ponniyin.getAdIdNative

/**
 * Asks before leaving the app, with a native ad loaded ahead of time by refreshNativeAd.
 */
class ExitDialog(mContext: Activity) : AppDialog(mContext, R.layout.dialog_exit) {

    /**
     * Held by this dialog: a replacement or a removal destroys the previous ad before dropping it.
     */
    private var nativeAd: NativeAd? = null

    fun refreshNativeAd() {
        AdLoader.Builder(activity, getAdIdNative())
            .forNativeAd { ad ->
                nativeAd?.destroy()
                nativeAd = ad
            }
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    fun removeNativeAd() {
        nativeAd?.destroy()
        nativeAd = null
        // findViewById can return null here, so the container is hidden only when it is found.
        findViewById<FrameLayout>(R.id.exitDialogAdContainer)?.visibility = View.GONE
    }

    /**
     * Call after show, so the dialog's views exist.
     */
    fun setDialog(onExitConfirmed: () -> Unit) {
        val container = findViewById<FrameLayout>(R.id.exitDialogAdContainer)
        // Clears the ad view from an earlier call, so repeated calls do not stack ads.
        container.removeAllViews()
        nativeAd?.let { ad ->
            val adView = NativeAdView(activity)
            val headline = TextView(activity)
            headline.text = ad.headline
            adView.addView(headline)
            // Registers the headline as the ad's headline asset before setNativeAd binds the ad to
            // the view.
            adView.headlineView = headline
            adView.setNativeAd(ad)
            container.addView(adView)
        }
        // Hidden while no ad has loaded, so an empty frame takes no space.
        container.visibility = if (nativeAd == null) View.GONE else View.VISIBLE

        // Only the yes button gets the callback. The no button is prepared without an action.
        prepareButton(findViewById<Button>(R.id.exitDialogYesBtn), activity.getString(R.string.exit_yes), onExitConfirmed)
        prepareButton(findViewById<Button>(R.id.exitDialogNoBtn), activity.getString(R.string.exit_no))
    }
}
