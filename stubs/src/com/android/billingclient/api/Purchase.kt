// Stand-in for Play Billing's Purchase: product ids, a purchase token, a state and whether it has
// been acknowledged. Made only by tests, through the public constructor or
// BillingClient.addTestPurchase.
package com.android.billingclient.api

class Purchase(
    val skus: List<String>,
    private val token: String,
    private val state: Int = PurchaseState.PURCHASED,
    private var acknowledged: Boolean = false
) {
    fun getPurchaseState(): Int = state

    fun isAcknowledged(): Boolean = acknowledged

    fun getPurchaseToken(): String = token

    internal fun acknowledge() {
        acknowledged = true
    }

    object PurchaseState {
        const val PURCHASED = 1
    }
}
