// Stand-in for Google Mobile Ads' NativeAdView: a FrameLayout holding a native ad's views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class NativeAdView(context: Context) : FrameLayout(context) {
    var headlineView: View? = null

    fun setNativeAd(nativeAd: NativeAd) {
    }
}
