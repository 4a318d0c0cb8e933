// Stand-in for Google Mobile Ads' RewardItem: the reward handed out when a rewarded ad is watched.
package com.google.android.gms.ads.rewarded

class RewardItem(val amount: Int, val type: String)
