/*
 * Runs MainActivity under Robolectric against the billing and ads stubs, and checks log lines,
 * banner visibility, menu items and toasts. The @Before method resets the in-memory store held in
 * the stub's companion object, because that store outlives each activity and would otherwise carry
 * over between tests. Each step that can post work to the main looper is followed by settle(), so
 * callbacks land before the asserts run.
 */
package app.adfree

import android.content.DialogInterface
import android.os.Looper
import android.util.Log
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun resetStore() {
        BillingClient.ownedPurchases.clear()
        BillingClient.catalogue.clear()
        BillingClient.catalogue.add(ProductDetails("adfree", BillingClient.ProductType.INAPP))
    }

    /**
     * A single idle could assert too early. Sleeping between idles gives work on other threads
     * time to post its results to the main looper, and ten rounds of 30 ms allow about 300 ms in
     * all.
     */
    private fun settle() = repeat(10) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): MainActivity {
        // setup() runs the activity through create, start, resume and visible, so onCreate has
        // already started the billing connection, and settle then lets its results arrive.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return activity
    }

    /**
     * Builds a purchase of one product, "adfree" by default. Its token includes the product id, so
     * acknowledging by token matches only that product's entries.
     */
    private fun owned(state: Int, product: String = "adfree") = Purchase(listOf(product), state, "token-$product")

    private fun adVisibility(activity: MainActivity) = activity.findViewById<View>(R.id.adView).visibility

    /**
     * Counts entries under the AdFree tag with exactly this text and level, INFO unless another is
     * given, so each assert pins down one particular message.
     */
    private fun logged(message: String, type: Int = Log.INFO) =
        ShadowLog.getLogsForTag("AdFree").count { it.msg == message && it.type == type }

    /**
     * Inflates the menu into a fresh RoboMenu and runs the prepare step as the framework would. It
     * returns the ids of the visible items in menu order, and an empty list means nothing is
     * offered.
     */
    private fun shownItems(activity: MainActivity): List<Int> {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        return (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    private fun click(activity: MainActivity, item: Int) {
        shadowOf(activity).clickMenuItem(item)
        settle()
    }

    /**
     * Clicks a button on the most recent AlertDialog, so it must follow a click that opened a
     * dialog.
     */
    private fun answerDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        settle()
    }

    @Test
    fun start() {
        val activity = launch()
        assertTrue(activity.controller.isBillingReady())
        // With nothing owned, launch logs "NOT purchased yet" once. It also logs one no-fill
        // warning, because the ads stub fails every load, and the banner stays visible.
        assertEquals(1, logged("NOT purchased yet"))
        assertEquals(1, logged("onAdFailedToLoad[3][No fill]", Log.WARN))
        assertEquals(View.VISIBLE, adVisibility(activity))
        assertEquals(listOf(R.id.buy_ad_free), shownItems(activity))

        // With billing marked not ready, the buy item hides too, and the ad choice stays hidden
        // because nothing is bought.
        activity.controller.setBillingReady(false)
        assertEquals(listOf<Int>(), shownItems(activity))
    }

    @Test
    fun restoresOnlyAPurchasedAdFree() {
        // An owned PURCHASED purchase of "adfree" unlocks: the banner is hidden and only the ad
        // choice is left in the menu.
        BillingClient.ownedPurchases.add(owned(PurchaseState.PURCHASED))
        val activity = launch()
        assertTrue(activity.controller.isAdFreePurchased())
        assertEquals(View.GONE, adVisibility(activity))
        assertEquals(listOf(R.id.ad_choice), shownItems(activity))

        // Each case runs in a fresh activity: a pending "adfree" purchase, and a purchased product
        // other than "adfree". Neither may count as bought.
        for (purchase in listOf(owned(PurchaseState.PENDING), owned(PurchaseState.PURCHASED, "other"))) {
            BillingClient.ownedPurchases.clear()
            BillingClient.ownedPurchases.add(purchase)
            assertFalse(launch().controller.isAdFreePurchased())
        }
    }

    @Test
    fun buysFromTheMenu() {
        val activity = launch()
        // The stub's purchase flow ends in USER_CANCELED with a null purchase list, and the
        // controller must log exactly this text once.
        val cancelled = "[${BillingResponseCode.USER_CANCELED}], [null]"
        click(activity, R.id.buy_ad_free)
        assertEquals(1, logged(cancelled))
        assertFalse(activity.controller.isAdFreePurchased())

        // With the catalogue empty, the product query finds nothing, so a toast reports it and the
        // flow never starts. The cancel count staying at 1 shows this.
        BillingClient.catalogue.clear()
        click(activity, R.id.buy_ad_free)
        assertEquals("Product not found...(0, adfree)", ShadowToast.getTextOfLatestToast())
        assertEquals(1, logged(cancelled))

        // With the catalogue restored and "adfree" owned, the stub's launchBillingFlow returns
        // ITEM_ALREADY_OWNED with no purchase callback. The controller must still show the toast
        // and unlock ad-free.
        resetStore()
        BillingClient.ownedPurchases.add(owned(PurchaseState.PURCHASED))
        click(activity, R.id.buy_ad_free)
        assertEquals(activity.getString(R.string.ad_free_been_purchased), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.controller.isAdFreePurchased())
        assertEquals(View.GONE, adVisibility(activity))
    }

    @Test
    fun purchaseResultUnlocksOnlyAPurchasedAdFree() {
        val activity = launch()
        val controller = activity.controller
        // None of these three updates may unlock: OK with only a pending purchase, a cancelled
        // result even though it carries a purchased one, and OK with a null list.
        val ok = BillingResult(BillingResponseCode.OK)
        controller.onPurchasesUpdated(ok, mutableListOf(owned(PurchaseState.PENDING)))
        controller.onPurchasesUpdated(
            BillingResult(BillingResponseCode.USER_CANCELED), mutableListOf(owned(PurchaseState.PURCHASED))
        )
        controller.onPurchasesUpdated(ok, null)
        assertFalse(controller.isAdFreePurchased())
        assertEquals(View.VISIBLE, adVisibility(activity))

        // The purchase also goes into the owned store, because the stub's acknowledgePurchase
        // marks only owned entries with the matching token. isAcknowledged then proves the
        // controller acknowledged it.
        val purchase = owned(PurchaseState.PURCHASED)
        BillingClient.ownedPurchases.add(purchase)
        controller.onPurchasesUpdated(ok, mutableListOf(purchase))
        assertTrue(purchase.isAcknowledged)
        assertTrue(controller.isAdFreePurchased())
        assertEquals(View.GONE, adVisibility(activity))
    }

    @Test
    fun adsChoiceIsSavedAndReadBack() {
        BillingClient.ownedPurchases.add(owned(PurchaseState.PURCHASED))
        val activity = launch()
        // Counts the no-fill warnings so far. Each banner load fails once in the ads stub, so one
        // more warning means that turning ads back on loaded a new ad.
        val loads = logged("onAdFailedToLoad[3][No fill]", Log.WARN)
        click(activity, R.id.ad_choice)
        // The negative answer hides the banner, and the positive answer below shows it again.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(View.GONE, adVisibility(activity))

        click(activity, R.id.ad_choice)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, adVisibility(activity))
        assertEquals(loads + 1, logged("onAdFailedToLoad[3][No fill]", Log.WARN))

        // A new activity reads the saved choice back, so the banner shows after relaunch. Here the
        // positive answer turns ads off, so what that button does depends on the current setting.
        val again = launch()
        assertTrue(again.controller.isAdFreePurchased())
        assertEquals(View.VISIBLE, adVisibility(again))
        click(again, R.id.ad_choice)
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, adVisibility(again))
    }
}
