// Stand-in for Google Mobile Ads' AdView: a blank view that can be added to layouts; loading an
// ad leaves it blank.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adUnitId: String? = null

    fun setAdSize(adSize: AdSize) {
    }

    fun loadAd(adRequest: AdRequest) {
    }
}
