// Stand-in for Google Mobile Ads' AdError: the message of a failed ad.
package com.google.android.gms.ads

open class AdError(val message: String)
