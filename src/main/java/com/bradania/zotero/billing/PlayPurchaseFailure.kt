/*
 * Turns a Play Billing failure, given as a response code or as a thrown error, into an
 * Analytics.PurchaseFailure reason. The error overload unwraps PlayBilling.Unavailable to its code
 * and sends it through the code overload, so both paths give the same reasons.
 */
package com.bradania.zotero.billing

import com.android.billingclient.api.BillingClient
import com.bradania.zotero.observability.Analytics

/**
 * Names why a Play attempt did not complete, for the purchase-funnel log.
 *
 * Sorts a Play response code, or an error, into a failure reason.
 */
object PlayPurchaseFailure {
    /**
     * System, network and unlisted codes keep the code as a string detail; cancellation,
     * unsupported feature, missing product and billing-unavailable carry none.
     */
    fun classify(responseCode: Int): Analytics.PurchaseFailure = when (responseCode) {
        BillingClient.BillingResponseCode.USER_CANCELED ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.CANCELLED)

        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.UNSUPPORTED)

        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
        BillingClient.BillingResponseCode.ERROR ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.STORE_SYSTEM, responseCode.toString())

        // It lands in STORE_SYSTEM, the same reason as SERVICE_DISCONNECTED and ERROR.
        BillingClient.BillingResponseCode.DEVELOPER_ERROR ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.STORE_SYSTEM, responseCode.toString())

        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.PRODUCT_UNAVAILABLE)

        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.PURCHASE_NOT_ALLOWED)

        // Any code not matched below, including unknown ones, falls to STORE_OTHER.
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingClient.BillingResponseCode.NETWORK_ERROR ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.NETWORK, responseCode.toString())

        else ->
            Analytics.PurchaseFailure(Analytics.PurchaseFailureReason.STORE_OTHER, responseCode.toString())
    }

    fun classify(error: Throwable): Analytics.PurchaseFailure {
        // An unavailable store carries its response code; classify by that.
        if (error is PlayBilling.Unavailable) return classify(error.code)
        // Errors without a store response code go to the general analytics classifier.
        return Analytics.classifyPurchase(error)
    }
}
