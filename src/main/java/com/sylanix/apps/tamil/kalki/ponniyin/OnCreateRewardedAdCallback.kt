/*
 * Turns the full-screen events of a rewarded ad into messages and state changes on the audio book
 * player activity. On dismissal it picks a success or failure title and message from
 * activity.app.isUserRewarded as it stands at that moment. A failed show resets that flag. Both
 * showing and failing clear activity.mRewardedAd, and both closing paths hide the loading view.
 */
package com.sylanix.apps.tamil.kalki.ponniyin

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class OnCreateRewardedAdCallback(private val activity : AudioBookMediaPlayerActivity) :
        FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Called when this ad is dismissed
        activity.showMessage(
                title = if (activity.app.isUserRewarded) "வெற்றி" else "தோல்வியடைந்தது",
                message = if (activity.app.isUserRewarded)
                    "அடுத்த 12 மணி நேரத்திற்கு நீங்கள் எந்த ஒரு தடையும் இல்லாமல் எங்களது ஆடியோக்களை கேட்டு மகிழலாம். நன்றி!"
                else "அன்புடன் தங்கள் இணையத்தை சரி பார்க்கவும் அல்லது சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.",
                action = OnAdDismissedMessageAction
        )
        activity.hideLoadingView()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when ad fails to show
        activity.showMessage(
                title = "மன்னிக்கவும்!",
                message = "சிறிது நேரம் கழித்து மீண்டும் முயற்சி செய்யவும்.",
                action = OnAdFailedMessageAction
        )
        activity.hideLoadingView()
        // Clears the reward flag so a failed show grants no reward.
        activity.app.isUserRewarded = false
        activity.mRewardedAd = null
    }
    override fun onAdShowedFullScreenContent() {
        // Called when ad is shown
        activity.mRewardedAd = null
    }
}
