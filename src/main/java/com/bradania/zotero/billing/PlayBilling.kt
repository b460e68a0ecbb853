package com.bradania.zotero.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The Play Billing client behind [BillingStore]: it connects on demand and turns each callback of
 * the library into a suspend call. Purchases Play reports on its own go to [onPurchasesUpdated].
 * Where Play cannot serve (no store on the device, billing switched off), every call throws
 * [Unavailable] with Play's response code.
 */
internal class PlayBilling(
    context: Context,
    onPurchasesUpdated: (BillingResult, List<Purchase>?) -> Unit,
) {
    /** Play answered [code] (a `BillingResponseCode`) instead of OK. */
    class Unavailable(val code: Int) : Exception("Play Billing response $code")

    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Keeps two calls from starting two connections at once. */
    private val connecting = Mutex()

    /** Connects unless connected; throws [Unavailable] when Play refuses the connection. */
    private suspend fun connect() = connecting.withLock {
        if (client.isReady) return@withLock
        val result = suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    // A drop before setup finished is answered as a disconnection; the next call
                    // connects again.
                    if (continuation.isActive) continuation.resume(result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED))
                }
            })
        }
        result.orThrow()
    }

    /** The one Pro product, or null when Play does not list it. */
    suspend fun queryProProduct(): ProductDetails? {
        connect()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(BradaniaProducts.PRO)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                ),
            )
            .build()
        val (result, details) = suspendCancellableCoroutine { continuation ->
            client.queryProductDetailsAsync(params) { result, found ->
                if (continuation.isActive) continuation.resume(result to found.productDetailsList)
            }
        }
        result.orThrow()
        return details.firstOrNull { it.productId == BradaniaProducts.PRO }
    }

    /** Opens Play's purchase sheet for [product]; the outcome arrives at the purchase listener. */
    suspend fun launchPurchase(activity: Activity, product: ProductDetails, obfuscatedAccountId: String?): BillingResult {
        connect()
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()),
            )
            .apply { obfuscatedAccountId?.let(::setObfuscatedAccountId) }
            .build()
        return client.launchBillingFlow(activity, params)
    }

    /** The one-time purchases Play holds for this user. */
    suspend fun queryPurchases(): List<Purchase> {
        connect()
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val (result, purchases) = suspendCancellableCoroutine { continuation ->
            client.queryPurchasesAsync(params) { result, list ->
                if (continuation.isActive) continuation.resume(result to list)
            }
        }
        result.orThrow()
        return purchases
    }

    /** Acknowledges [purchase] once, so Play does not refund it after three days. */
    suspend fun acknowledge(purchase: Purchase) {
        if (purchase.isAcknowledged || purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        connect()
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        suspendCancellableCoroutine { continuation ->
            client.acknowledgePurchase(params) { result ->
                if (continuation.isActive) continuation.resume(result)
            }
        }.orThrow()
    }

    private fun BillingResult.orThrow() {
        if (responseCode != BillingClient.BillingResponseCode.OK) throw Unavailable(responseCode)
    }

    private fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()
}
