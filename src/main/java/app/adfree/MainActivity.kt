/*
 * Shows the ad banner layout and an options menu, and hands all billing and ad work to an
 * AdFreeController that onCreate builds around the banner view. The buy item is visible only while
 * billing is ready and nothing is bought. The ad choice is visible only after purchase. A click on
 * either item is passed to the controller.
 */
package app.adfree

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    lateinit var controller: AdFreeController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        controller = AdFreeController(this, findViewById(R.id.adView))
        controller.loadShowAdPreference()
        controller.startBillingConnection()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.buy_ad_free).isVisible =
            controller.isBillingReady() && !controller.isAdFreePurchased()
        menu.findItem(R.id.ad_choice).isVisible = controller.isAdFreePurchased()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.buy_ad_free -> controller.launchPurchaseFlow()
            R.id.ad_choice -> controller.showAdToggleDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
