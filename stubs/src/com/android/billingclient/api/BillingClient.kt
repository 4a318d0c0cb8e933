// Stand-in for Play Billing's BillingClient: connecting always answers OK, and queries answer with
// no purchases and no history unless a test has added some through testPurchases /
// addTestPurchase. Every answer arrives on the main looper.
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.UUID

class BillingClient private constructor() {
    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        // Never fails or disconnects, unlike Play Billing.
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /**
     * Both queries ignore skuType; Play Billing answers only with purchases of the asked type.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        val purchases = synchronized(testPurchases) { testPurchases.toList() }
        main.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), purchases) }
    }

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) {
        val records = synchronized(testPurchases) { testPurchases.map { PurchaseHistoryRecord(it.skus) } }
        main.post { listener.onPurchaseHistoryResponse(BillingResult(BillingResponseCode.OK), records) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        synchronized(testPurchases) {
            testPurchases.filter { it.getPurchaseToken() == params.purchaseToken }.forEach { it.acknowledge() }
        }
        main.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient {
            checkNotNull(listener) { "purchases listener not set" }
            return BillingClient()
        }
    }

    object BillingResponseCode {
        const val OK = 0
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        /**
         * The purchases the queries answer with. Empty unless a test adds to it; the app never
         * does.
         */
        val testPurchases: MutableList<Purchase> = Collections.synchronizedList(mutableListOf())

        /** Adds a purchased, unacknowledged purchase of [sku] to [testPurchases] and returns it. */
        fun addTestPurchase(sku: String): Purchase =
            Purchase(listOf(sku), UUID.randomUUID().toString()).also { testPurchases.add(it) }

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
