// Stand-in for Google Mobile Ads' RewardedAdLoadCallback: told when a rewarded ad has loaded or
// failed to load.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {
    }

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {
    }
}
