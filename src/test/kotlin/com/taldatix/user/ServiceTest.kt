/*
 * Tests ServiceListActivity and ServiceDetailsActivity under Robolectric against TestHost's
 * backend. openList saves the zone, launches the list with category_id and category_name extras,
 * and waits until the services adapter has rows; names() reads the first visible text of each row.
 * The tests cover filtering by text and by sub-category chip, the cart buttons and summary bars,
 * chip answers that arrive out of order, the fallback to every zone, and the details screen with
 * its ratings, reviews, cart quantity and rate-card sheet. The last test destroys the details
 * screen before its answer arrives.
 */
package com.taldatix.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.cart.CartManager
import com.taldatix.user.ui.ServiceDetailsActivity
import com.taldatix.user.ui.ServiceListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J7 and J8: a category's services and one service's details. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    /**
     * Clears calls left from the previous test and restores the backend's seeded state.
     */
    @Before
    fun setUp() = TestHost.reset()

    private fun openList(zone: Int, category: Int, name: String): ServiceListActivity {
        TestHost.prefs().edit().putInt("zone_id", zone).apply()
        val intent = Intent(TestHost.context, ServiceListActivity::class.java)
            .putExtra("category_id", category).putExtra("category_name", name)
        val list = TestHost.launch(ServiceListActivity::class.java, intent)
        // Only the services are awaited here; the chips load on their own, so tests that need them
        // wait for them separately.
        TestHost.waitFor { list.findViewById<RecyclerView>(R.id.rvServices).adapter!!.itemCount > 0 }
        return list
    }

    /**
     * The first visible text is the title on service and chip rows and the reviewer's name on
     * review rows.
     */
    private fun names(list: RecyclerView) = TestHost.rows(list).map { TestHost.visibleTexts(it).first() }

    private fun qty(row: View) = row.findViewById<TextView>(R.id.txtQty).text.toString()

    @Test
    fun serviceListShowsTheCategoryChipsFilterAndAddsToTheCart() {
        val list = openList(1, 1, "Cleaning")
        val services = list.findViewById<RecyclerView>(R.id.rvServices)
        val chips = list.findViewById<RecyclerView>(R.id.rvSubCategories)
        assertEquals("Cleaning", TestHost.text(list, R.id.txtTitle))
        // The expected order is the order the screen shows the services in, not alphabetical.
        assertEquals(listOf("Full Home Deep Cleaning", "Bathroom Deep Cleaning", "Sofa Cleaning"), names(services))
        TestHost.waitFor { chips.adapter!!.itemCount == 2 }
        assertEquals(listOf("Home Cleaning", "Bathroom Cleaning"), names(chips))

        // "SHAMPOO" is in no title, so this filter reads other text of the service and ignores
        // case; it applies without a wait, so no network call is involved.
        list.findViewById<EditText>(R.id.edtSearch).setText("SHAMPOO")
        assertEquals(listOf("Sofa Cleaning"), names(services))
        // The box is cleared so that only the chip filters what follows.
        list.findViewById<EditText>(R.id.edtSearch).setText("")

        // The second chip is Bathroom Cleaning; its services come from a new request, hence the
        // wait.
        TestHost.rows(chips)[1].performClick()
        TestHost.waitFor { names(services) == listOf("Bathroom Deep Cleaning") }

        val row = TestHost.rows(services)[0]
        row.findViewById<View>(R.id.btnAddToCart).performClick()
        row.findViewById<View>(R.id.btnPlus).performClick()
        row.findViewById<View>(R.id.btnPlus).performClick()
        row.findViewById<View>(R.id.btnMinus).performClick()
        // Add gives 1, two plus taps give 3, and one minus leaves 2.
        assertEquals("2", qty(row))
        assertEquals(2, CartManager.getQtyForService(list, 2))
        // 2 × 699 = 1398.
        assertEquals("₹1398 • 2 items", TestHost.text(list, R.id.txtCartSummary))
        // ₹140 matches 10% of ₹1398 (139.8) rounded to a whole rupee.
        assertEquals("Congratulations! ₹140 saved so far", TestHost.text(list, R.id.txtSavingsBar))
        assertEquals("2", TestHost.text(list, R.id.txtCartBadge))

        // A tap on the row outside its buttons opens the details screen for service 2.
        row.performClick()
        val details = shadowOf(list).nextStartedActivity
        assertEquals(ServiceDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(2, details.getIntExtra("service_id", 0))
    }

    @Test
    fun twoQuickChipTapsShowOnlyTheSecondChipsServices() {
        val list = openList(1, 1, "Cleaning")
        val services = list.findViewById<RecyclerView>(R.id.rvServices)
        val chips = list.findViewById<RecyclerView>(R.id.rvSubCategories)
        TestHost.waitFor { chips.adapter!!.itemCount == 2 }
        // The cast lets the test create and bind holders of its own through the adapter.
        @Suppress("UNCHECKED_CAST")
        val adapter = services.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each list the screen hands its adapter, read through a row of the test's own.
        val shown = mutableListOf<List<String>>()
        // Only full changes (onChanged) are recorded, so the test expects the screen to hand over
        // a whole new list.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // This holder is not attached to the list, so reading through it leaves the list's
                // own rows and layout untouched.
                val row = adapter.createViewHolder(services, 0)
                shown += (0 until adapter.itemCount).map { adapter.bindViewHolder(row, it); TestHost.visibleTexts(row.itemView).first() }
            }
        })
        // Home Cleaning, then Bathroom Cleaning before the first answer: in whichever order the answers come,
        // only the highlighted chip's services are shown.
        TestHost.rows(chips)[0].performClick()
        // No looper run happens between the two taps, so neither answer has been handled when the
        // second chip is tapped.
        TestHost.rows(chips)[1].performClick()
        // The leading slash keeps search_services.php out; the wait lasts until both chip calls
        // are answered and their callbacks have run.
        TestHost.waitForAnswer("/services.php")
        // Exactly one change means the first chip's answer was dropped, whichever order the
        // answers came in.
        assertEquals(listOf(listOf("Bathroom Deep Cleaning")), shown)
    }

    @Test
    fun aZoneWithoutTheCategoryListsItsServicesFromEveryZone() {
        // Cyber City has cleaning, so its own services are listed (no sofa cleaning there)...
        val cleaning = openList(3, 1, "Cleaning")
        // Zone 3 has no sofa cleaning, so only two services appear.
        assertEquals(listOf("Full Home Deep Cleaning", "Bathroom Deep Cleaning"), names(cleaning.findViewById(R.id.rvServices)))

        // ...but no appliance repair, so the list is asked again without the zone.
        val repair = openList(3, 2, "Appliance Repair")
        // The services come from a second request made after the first answer, so the test waits
        // for them.
        TestHost.waitFor { names(repair.findViewById(R.id.rvServices)).isNotEmpty() }
        assertEquals(listOf("AC Service (Split)", "AC Gas Refill", "Washing Machine Repair"), names(repair.findViewById(R.id.rvServices)))
        // This also passes when no toast was shown at all.
        assertNotEquals("No services found", TestHost.toast())
    }

    @Test
    fun serviceDetailsShowRatingsReviewsRateCardPartsAndCartQuantity() {
        val details = TestHost.launch(
            ServiceDetailsActivity::class.java,
            Intent(TestHost.context, ServiceDetailsActivity::class.java).putExtra("service_id", 4)
        )
        // The service name appearing is the sign that the details answer has been applied.
        TestHost.waitFor { TestHost.text(details, R.id.txtServiceName) == "AC Service (Split)" }
        assertEquals("Jet pump cleaning of indoor and outdoor units", TestHost.text(details, R.id.txtServiceDescription))
        // 2 + 1 + 1 = 4 ratings, which matches the four reviews below.
        assertEquals(
            listOf("2", "1", "1", "0", "0"),
            listOf(R.id.txtStar5, R.id.txtStar4, R.id.txtStar3, R.id.txtStar2, R.id.txtStar1).map { TestHost.text(details, it) }
        )
        assertEquals(listOf("Vikram Singh", "Neha Gupta", "Rahul Mehta", "Priya Verma"), names(details.findViewById(R.id.rvReviews)))

        // Add gives 1 and plus gives 2; the badge shows the same quantity.
        TestHost.click(details, R.id.btnAddToCart)
        TestHost.click(details, R.id.btnQtyPlus)
        assertEquals("2", TestHost.text(details, R.id.txtQty))
        assertEquals("2", TestHost.text(details, R.id.txtCartBadge))
        TestHost.click(details, R.id.btnQtyMinus)
        // Two minus taps from 2 reach 0, which brings back Add, hides the quantity control and
        // empties the cart.
        TestHost.click(details, R.id.btnQtyMinus)
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.btnAddToCart).visibility)
        assertEquals(View.GONE, details.findViewById<View>(R.id.layoutQtyControl).visibility)
        assertEquals(0, CartManager.getTotalQty(details))

        TestHost.click(details, R.id.btnViewRateCard)
        // The rate card opens as a dialog, and the latest dialog is that sheet.
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Split AC service", "Window AC service"), names(sheet.findViewById(R.id.rvRateCards)))
        assertEquals(listOf("Fan capacitor 2.5 uF", "Drain pipe", "R32 gas"), names(sheet.findViewById(R.id.rvParts)))
    }

    @Test
    fun leavingServiceDetailsBeforeTheirAnswerComesIsSafe() {
        val intent = Intent(TestHost.context, ServiceDetailsActivity::class.java).putExtra("service_id", 4)
        // The controller is used instead of TestHost.launch so the test can take the activity
        // through pause, stop and destroy.
        val details = Robolectric.buildActivity(ServiceDetailsActivity::class.java, intent).create().start().resume()
        details.pause().stop().destroy()
        // The answer is handled after destroy; the test passes only if that callback does not
        // throw.
        TestHost.waitForAnswer("service_details.php")
        assertTrue(details.get().isDestroyed)
    }
}
