// Stand-in for the Play Billing client, which no registry here serves: the members that the app
// calls, over an in-memory store. Setup answers OK, owned purchases start empty (unpaid), the
// catalogue sells "adfree", and no payment can be made, so a purchase flow ends USER_CANCELED.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /**
         * Ignored in this stub, whereas the real builder records that pending purchases are
         * supported.
         */
        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    /**
     * Answers OK at once, inside the call, and never reports a disconnect. The real client reports
     * setup later, after binding to the Play billing service, and can report a disconnect.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val ids = params.detailsList.map { it.details.productId }
        if (ownedPurchases.any { purchase -> purchase.products.any { it in ids } }) {
            return BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED)
        }
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Marks the owned entries with this token and answers OK at once. The real call goes to the
     * Play service and answers later.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        ownedPurchases.filter { it.purchaseToken == params.token }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK))
    }

    companion object {
        /** The store's products for sale, and the purchases that this user owns. */
        val catalogue = mutableListOf(ProductDetails("adfree", ProductType.INAPP))
        val ownedPurchases = mutableListOf<Purchase>()

        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(response: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

data class BillingResult(val responseCode: Int)

data class ProductDetails(val productId: String, val productType: String)

data class Purchase(val products: List<String>, val purchaseState: Int, val purchaseToken: String) {
    /**
     * A settable field in this stub, whereas the real Purchase only reads acknowledgement from its
     * purchase data.
     */
    var isAcknowledged = false

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

// Each params type here is its own builder: newBuilder() makes one, and build() hands it back.
class BillingFlowParams {
    var detailsList = listOf<ProductDetailsParams>()

    fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { detailsList = list }

    fun build() = this

    class ProductDetailsParams {
        lateinit var details: ProductDetails

        fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }

        fun build() = this

        companion object {
            fun newBuilder() = ProductDetailsParams()
        }
    }

    companion object {
        fun newBuilder() = BillingFlowParams()
    }
}

class QueryProductDetailsParams {
    var products = listOf<Product>()

    fun setProductList(productList: List<Product>) = apply { products = productList }

    fun build() = this

    class Product {
        var id = ""
        var type = ""

        fun setProductId(productId: String) = apply { id = productId }

        fun setProductType(productType: String) = apply { type = productType }

        fun build() = this

        companion object {
            fun newBuilder() = Product()
        }
    }

    companion object {
        fun newBuilder() = QueryProductDetailsParams()
    }
}

class QueryPurchasesParams {
    fun setProductType(productType: String) = this

    fun build() = this

    companion object {
        fun newBuilder() = QueryPurchasesParams()
    }
}

class AcknowledgePurchaseParams {
    var token = ""

    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }

    fun build() = this

    companion object {
        fun newBuilder() = AcknowledgePurchaseParams()
    }
}

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    val found = BillingClient.catalogue.filter { details ->
        params.products.any { it.id == details.productId && it.type == details.productType }
    }
    return ProductDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), found)
}

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    // The store sells in-app products alone, so every owned purchase is of the asked type.
    return PurchasesResult(BillingResult(BillingClient.BillingResponseCode.OK), BillingClient.ownedPurchases.toList())
}
