// Stand-in for Google Mobile Ads' FullScreenContentCallback: the events of a full-screen ad, each
// doing nothing unless overridden.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {
    }

    open fun onAdDismissedFullScreenContent() {
    }

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {
    }
}
