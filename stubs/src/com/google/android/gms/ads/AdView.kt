// Stand-in for Google Mobile Ads' AdView: a blank grey banner of its AdSize that can be added to
// layouts; loading an ad leaves it blank.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    private var adSize: AdSize? = null

    init {
        setBackgroundColor(Color.LTGRAY)
    }

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    /**
     * Does nothing; the real view fetches and shows an ad.
     */
    fun loadAd(adRequest: AdRequest) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val size = adSize ?: AdSize(0, 0)
        setMeasuredDimension(resolveSize((size.width * density).toInt(), widthMeasureSpec),
            resolveSize((size.height * density).toInt(), heightMeasureSpec))
    }
}
