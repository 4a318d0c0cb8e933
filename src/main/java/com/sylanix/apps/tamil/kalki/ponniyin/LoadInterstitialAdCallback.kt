package com.sylanix.apps.tamil.kalki.ponniyin

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class LoadInterstitialAdCallback(private val activity : AudioBookMediaPlayerActivity) :
        FullScreenContentCallback() {
    /**
     * A failed show ends the same way as a dismissal, so the activity always leaves the loading
     * state and resumes.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        super.onAdFailedToShowFullScreenContent(adError)

        activity.hideLoadingView()
        activity.onAdDismissed()
    }
    /**
     * Both outcomes hide the loading view before telling the activity the ad is gone.
     */
    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()

        activity.hideLoadingView()
        activity.onAdDismissed()
    }
}
