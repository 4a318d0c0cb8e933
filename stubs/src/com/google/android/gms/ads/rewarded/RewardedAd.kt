// Stand-in for Google Mobile Ads' RewardedAd: every load gives a blank ad on the main looper;
// show() reports the ad shown, grants one reward through the given listener, then reports it
// dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) {
        val main = Handler(Looper.getMainLooper())
        main.post { fullScreenContentCallback?.onAdShowedFullScreenContent() }
        // Fixed amount and type; the real ad uses its configured reward.
        main.post { onUserEarnedRewardListener.onUserEarnedReward(RewardItem(1, "reward")) }
        main.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            Handler(Looper.getMainLooper()).post { loadCallback.onAdLoaded(RewardedAd()) }
        }
    }
}
