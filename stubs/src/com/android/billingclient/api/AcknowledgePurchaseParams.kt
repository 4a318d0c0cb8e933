// Stand-in for Play Billing's AcknowledgePurchaseParams: the token of the purchase to acknowledge.
package com.android.billingclient.api

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder {
            this.purchaseToken = purchaseToken
            return this
        }

        /**
         * A missing token throws IllegalStateException in this stub, unlike Play Billing, which
         * throws IllegalArgumentException.
         */
        fun build(): AcknowledgePurchaseParams =
            AcknowledgePurchaseParams(checkNotNull(purchaseToken) { "purchase token not set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
