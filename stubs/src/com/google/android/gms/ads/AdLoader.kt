// Stand-in for Google Mobile Ads' AdLoader: loading gives one blank native ad to the listener set
// with forNativeAd, on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val listener: NativeAd.OnNativeAdLoadedListener?) {
    /**
     * Never fails, unlike the real loader.
     */
    fun loadAd(adRequest: AdRequest) {
        val listener = listener ?: return
        Handler(Looper.getMainLooper()).post { listener.onNativeAdLoaded(NativeAd()) }
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: NativeAd.OnNativeAdLoadedListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder {
            this.listener = listener
            return this
        }

        fun build(): AdLoader = AdLoader(listener)
    }
}
