/*
 * Acknowledges a purchase through the billing client and does nothing if it is already
 * acknowledged. The answer comes back in a callback that only logs the response code, so the
 * caller gets no result.
 */
package core

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import util.AdLog

object PurchaseAcknowledger {
    /** Acknowledges the purchase through the client unless it is already acknowledged. */
    fun acknowledge(purchase: Purchase, billingClient: BillingClient) {
        if (purchase.isAcknowledged) {
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            AdLog.i("acknowledgePurchase[${billingResult.responseCode}]")
        }
    }
}
