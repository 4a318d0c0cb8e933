// Stand-in for Play Billing's PurchaseHistoryRecord: the product ids of a past purchase.
package com.android.billingclient.api

class PurchaseHistoryRecord(val skus: List<String>)
