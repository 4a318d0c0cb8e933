// Stand-in for Google Mobile Ads' NativeAd: a blank native ad with an empty headline.
package com.google.android.gms.ads.nativead

class NativeAd internal constructor() {
    val headline: String?
        get() = ""

    fun destroy() {
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
