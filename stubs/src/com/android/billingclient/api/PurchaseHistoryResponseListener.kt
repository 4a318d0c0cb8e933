// Stand-in for Play Billing's PurchaseHistoryResponseListener: the answer to
// queryPurchaseHistoryAsync.
package com.android.billingclient.api

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecords: List<PurchaseHistoryRecord>?)
}
