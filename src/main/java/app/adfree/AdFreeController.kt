/*
 * Ties Play Billing state for the one-time product "adfree" to whether the banner AdView in the
 * given activity is shown. startBillingConnection builds the client and, once setup succeeds,
 * restores cached purchases while separately posting a main-thread step that refreshes the menu
 * and loads the ad unless a purchase is already known. Later purchases arrive through
 * onPurchasesUpdated, and every confirmed purchase goes through refreshAdState. The three flags
 * are shared by all paths. showAdIfPurchased stays false until loadShowAdPreference runs, so
 * calling it before startBillingConnection lets the setup callback see the stored choice.
 */
package app.adfree

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import core.AdErrors
import core.PurchaseAcknowledger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.PrefsStore
import util.AdLog
import util.ViewUtils

/**
 * Registered as the billing client's PurchasesUpdatedListener, so results of launchPurchaseFlow
 * come back through onPurchasesUpdated.
 */
class AdFreeController(
    private val activity: AppCompatActivity,
    private val adView: AdView
) : PurchasesUpdatedListener {

    /**
     * Becomes true only on an OK setup and false on disconnect, unless setBillingReady overrides
     * it.
     */
    private var billingReady = false
    /**
     * Only ever goes from false to true in this class and is never reset.
     */
    private var adFreePurchased = false
    /**
     * Persisted under "ShowAdIfPurchased". When true, the ad stays visible even after the
     * purchase.
     */
    private var showAdIfPurchased = false

    /**
     * Every method that touches billingClient throws UninitializedPropertyAccessException if it
     * runs before startBillingConnection.
     */
    private lateinit var billingClient: BillingClient

    fun loadShowAdPreference() {
        val prefs = PrefsStore.of(activity)
        showAdIfPurchased = prefs.getBoolean("ShowAdIfPurchased", false)
    }

    fun startBillingConnection() {
        billingClient = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                AdLog.i("responseCode[${billingResult.responseCode}]")
                // Any response other than OK leaves billingReady false and restores nothing, but
                // still falls through and loads the ad.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingReady = true
                    checkPurchases()
                }
                // Posting to the main looper keeps the menu invalidation and ad load on the UI
                // thread, whichever thread delivered the callback.
                Handler(Looper.getMainLooper()).post {
                    activity.invalidateOptionsMenu()
                    // checkPurchases' coroutine may not have finished yet, so the flag can still
                    // be false here. In that case the ad loads now and refreshAdState hides it
                    // later. Example: purchased with showAdIfPurchased=false skips the load;
                    // purchased with true loads.
                    if (!adFreePurchased || showAdIfPurchased) {
                        loadAd()
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                AdLog.i("onBillingServiceDisconnected")
                billingReady = false
            }
        })
    }

    private fun checkPurchases() {
        // 既存の購入を復元する
        activity.lifecycleScope.launch {
            AdLog.i("BillingClientのキャッシュから購入情報を取得する")
            // queryPurchasesAsync is the suspending extension, run on the IO dispatcher. The
            // coroutine resumes on the lifecycle scope's main dispatcher.
            val result = withContext(Dispatchers.IO) {
                val params =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                        .build()
                billingClient.queryPurchasesAsync(params)
            }
            val code = result.billingResult.responseCode
            AdLog.d("cached-result, code[$code], list[${result.purchasesList}]")
            if (code == BillingClient.BillingResponseCode.OK) {
                // A PENDING purchase does not match, so ads stay until the purchase reaches
                // PURCHASED.
                if (result.purchasesList.any {
                        it.products.contains("adfree") &&
                            it.purchaseState == Purchase.PurchaseState.PURCHASED
                    }) {
                    AdLog.i("ALREADY purchased[adfree]")
                    refreshAdState()
                } else {
                    AdLog.i("NOT purchased yet")
                }
            }
        }
    }

    private fun loadAd() {
        // The software layer is applied only on API 28 (P), not on other versions.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            AdLog.i("set ad layer type to software")
            ViewUtils.useSoftwareLayer(adView)
        }

        val adRequest = AdRequest.Builder().build()
        // If loading throws, the banner is hidden so no empty ad area remains.
        try {
            adView.adListener = AdLoadListener()
            adView.loadAd(adRequest)
        } catch (e: Exception) {
            AdLog.e(e)
            adView.visibility = View.GONE
        }
    }

    /**
     * Shared by restore, already-owned and new-purchase paths. It marks the purchase, hides the ad
     * unless the user chose to keep it, then rebuilds the options menu.
     */
    private fun refreshAdState() {
        this.adFreePurchased = true
        if (this.showAdIfPurchased) {
            AdLog.i("購入済みだが showAdIfPurchased=ON なので広告を表示したままにする")
        } else {
            AdLog.i("hide ad area")
            hideAdView()
        }
        activity.invalidateOptionsMenu()
    }

    fun isAdFreePurchased(): Boolean {
        return adFreePurchased
    }

    fun isBillingReady(): Boolean {
        return billingReady
    }

    fun launchPurchaseFlow() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // queryAdFreeProduct has already shown a toast when it returns null, so the flow just
            // stops.
            val productDetails = queryAdFreeProduct(activity) ?: return@launch
            val productDetailsParamsList =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            val billingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()
            val launchResult = billingClient.launchBillingFlow(activity, billingFlowParams).also {
                AdLog.d("launchPurchaseDialog[$it]")
            }
            // An already-owned item is treated like a purchase. Other codes are only logged, and a
            // successful purchase is reported through onPurchasesUpdated instead.
            if (launchResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                AdLog.i("既に購入済み")
                Toast.makeText(activity, R.string.ad_free_been_purchased, Toast.LENGTH_SHORT)
                    .show()
                refreshAdState()
            }
        }
    }

    override fun onPurchasesUpdated(response: BillingResult, purchases: MutableList<Purchase>?) {
        AdLog.i("[${response.responseCode}], [$purchases]")
        // Errors, user cancellation and a null list all leave state unchanged.
        if (response.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            return
        }
        // Only the first matching purchase is handled. run sees it as this, or null when none
        // matches.
        purchases.firstOrNull {
            it.products.contains("adfree") && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }.run {
            if (this != null) {
                AdLog.i("purchased!")
                // Acknowledgement happens before the UI refresh, and only for a PURCHASED item.
                PurchaseAcknowledger.acknowledge(this, billingClient)
                refreshAdState()
            }
        }
    }

    private suspend fun queryAdFreeProduct(activity: AppCompatActivity): ProductDetails? {
        val productDetailsResult = withContext(Dispatchers.Default) {
            billingClient.queryProductDetails(
                QueryProductDetailsParams.newBuilder().setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("adfree")
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                ).build()
            )
        }
        AdLog.d("productDetailsResult[$productDetailsResult]")
        val productDetailsList = productDetailsResult.productDetailsList
        // Finding the product returns early and skips the toast. Example: two details without
        // "adfree" give "Product not found...(2, adfree)", and a null list gives "no details...".
        val message =
            if (productDetailsList != null) {
                AdLog.d("productDetailsList[${productDetailsList.size}]")
                val productDetails = productDetailsList.find { it.productId == "adfree" }
                if (productDetails != null) {
                    return productDetails
                }
                "Product not found...(${productDetailsList.size}, adfree)"
            } else {
                "no details..."
            }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        return null
    }

    /**
     * Lets outside code override the flag that the setup and disconnect callbacks otherwise
     * maintain.
     */
    fun setBillingReady(billingReady: Boolean) {
        this.billingReady = billingReady
    }

    private fun hideAdView() {
        AdLog.d("adFreePurchased[${adFreePurchased}], showAdIfPurchased[${showAdIfPurchased}]")
        adView.visibility = View.GONE
    }

    /**
     * Only logs the failure with a described code. The view's visibility is not changed.
     */
    private class AdLoadListener : AdListener() {
        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)
            val code = error.code
            val desc = AdErrors.describe(code)
            AdLog.w("onAdFailedToLoad[$code][$desc]")
        }
    }

    /**
     * The message reflects the current mode, and OK switches to the opposite one. Inside the SAM
     * lambdas, this is the enclosing controller. Cancel does nothing.
     */
    fun showAdToggleDialog() {
        val dialogBuilder = AlertDialog.Builder(activity)
        val listener =
            if (showAdIfPurchased) {
                dialogBuilder.setMessage("広告表示モードになっています。広告を消去しますか？")
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> onDisableAdsConfirmed(this) }
            } else {
                dialogBuilder.setMessage("広告は非表示になっています。広告を表示しますか？")
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int -> onEnableAdsConfirmed(this) }
            }
        dialogBuilder.setPositiveButton(android.R.string.ok, listener)
        dialogBuilder.setNegativeButton(
            android.R.string.cancel
        ) { _: DialogInterface?, _: Int -> }
        dialogBuilder.show()
    }

    private fun saveShowAdPreference() {
        val editor = PrefsStore.of(activity).edit()
        editor.putBoolean("ShowAdIfPurchased", showAdIfPurchased)
        // apply writes in the background, and the in-memory flag is already updated.
        editor.apply()
    }

    companion object {
        /**
         * Hides the view regardless of adFreePurchased.
         */
        private fun onDisableAdsConfirmed(controller: AdFreeController) {
            controller.showAdIfPurchased = false
            controller.saveShowAdPreference()
            controller.hideAdView()
        }

        /**
         * Makes the view visible and starts a fresh ad load even if a purchase exists.
         */
        private fun onEnableAdsConfirmed(controller: AdFreeController) {
            controller.showAdIfPurchased = true
            controller.saveShowAdPreference()
            controller.adView.visibility = View.VISIBLE
            controller.loadAd()
        }
    }
}
