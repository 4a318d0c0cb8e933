// Stand-in for Play Billing's PurchasesUpdatedListener: told of purchases made while connected.
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
