// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: the answer to acknowledgePurchase.
package com.android.billingclient.api

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
