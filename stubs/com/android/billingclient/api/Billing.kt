// Stand-in for Google Play Billing: unpaid unless a test adds a product or an owned purchase.
package com.android.billingclient.api

import android.app.Activity

class SkuDetails(val priceAmountMicros: Long, val priceCurrencyCode: String)

class Purchase(val productId: String)

object BillingClient {
    val products = mutableMapOf<String, SkuDetails>()
    val owned = mutableListOf<Purchase>()

    fun startConnection(onReady: () -> Unit) = onReady()
    fun querySkuDetails(productId: String) = products[productId]
    /**
     * Unlike Play Billing, no payment screen appears.
     */
    fun queryPurchases() = owned.toList()

    fun launchBillingFlow(activity: Activity, productId: String) =
        runCatching { owned.firstOrNull { it.productId == productId } ?: error("$productId: payment refused") }
}
