// Stand-in for Google Mobile Ads' LoadAdError: the error of a failed ad load.
package com.google.android.gms.ads

class LoadAdError(message: String) : AdError(message)
