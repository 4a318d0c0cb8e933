// Stand-in for Google Mobile Ads' AdSize: a width and height in dp; the adaptive banner size is
// the asked width at a fixed banner height.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Fixed 50dp height; the real adaptive height varies.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, 50)
    }
}
