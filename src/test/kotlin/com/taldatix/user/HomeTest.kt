/*
 * Robolectric tests of the home screen: its zone content and the screens its views open, changing
 * the location through the place picker, and the logged-in user's active bookings pager. openHome
 * seeds the zone in shared preferences before launch and waits for the zone's sections to appear.
 * The pager helpers read cards only after a re-measure and re-layout at the pager's own size, so
 * pending adapter changes are bound first. Booking states come from the shared test backend, so a
 * change made through RetrofitClient outside the screen shows up on the next poll.
 */
package com.taldatix.user

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.AcceptEstimateRequest
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.ui.BookingsActivity
import com.taldatix.user.ui.CartActivity
import com.taldatix.user.ui.HomeActivity
import com.taldatix.user.ui.MyRatingActivity
import com.taldatix.user.ui.NotificationsActivity
import com.taldatix.user.ui.ProfileActivity
import com.taldatix.user.ui.RentActivity
import com.taldatix.user.ui.SearchActivity
import com.taldatix.user.ui.ServiceDetailsActivity
import com.taldatix.user.ui.ServiceListActivity
import com.taldatix.user.ui.adapter.ActiveBookingsPagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J2-J4: the home screen, changing its location, and the logged-in user's active bookings. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Home reads zone_id and zone_name from the preferences at launch. The visible highlight
     * groups and rent preview mark that the zone's content has arrived.
     */
    private fun openHome(zone: Int, name: String): HomeActivity {
        TestHost.prefs().edit().putInt("zone_id", zone).putString("zone_name", name).apply()
        val home = TestHost.launch(HomeActivity::class.java)
        TestHost.waitFor {
            home.findViewById<View>(R.id.rvOtherHighlightGroups).visibility == View.VISIBLE &&
                home.findViewById<View>(R.id.cardRentPreview).visibility == View.VISIBLE
        }
        return home
    }

    /**
     * Takes the first visible text of each row, which for these lists is the row's title.
     */
    private fun titles(home: Activity, id: Int) =
        TestHost.rows(home.findViewById(id)).map { TestHost.visibleTexts(it).first() }

    /**
     * first throws when no row contains the text.
     */
    private fun row(list: RecyclerView, text: String) = TestHost.rows(list).first { text in TestHost.visibleTexts(it) }

    @Test
    fun homeShowsTheZonesOffersSectionsAndRentAndOpensItsScreens() {
        val home = openHome(1, "Connaught Place")

        assertEquals("Connaught Place", TestHost.text(home, R.id.txtLocationName))
        assertEquals(listOf("Winter Deals", "Quick fixes under ₹200"), titles(home, R.id.rvSpecialOffers))
        assertEquals(listOf("Home Services", "Repairs & Maintenance", "Popular in Delhi NCR"), titles(home, R.id.rvOtherHighlightGroups))
        assertEquals(4, home.findViewById<RecyclerView>(R.id.rvRentPreview).adapter!!.itemCount)
        assertEquals("Hospital Bed (Manual)", titles(home, R.id.rvRentPreview).first())

        // Each entry clicks a view and checks the class of the activity it started.
        // nextStartedActivity removes the intent it returns, so each check sees only its own
        // click.
        mapOf(
            R.id.edtSearch to SearchActivity::class, R.id.btnCart to CartActivity::class,
            R.id.btnNotifications to NotificationsActivity::class, R.id.tvRentViewAll to RentActivity::class,
            R.id.navBookings to BookingsActivity::class, R.id.navProfile to ProfileActivity::class
        ).forEach { (id, screen) ->
            TestHost.click(home, id)
            assertEquals(screen.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        }

        val repairs = row(home.findViewById(R.id.rvOtherHighlightGroups), "Repairs & Maintenance")
        // Category rows are nested inside a highlight group's row, and Plumbing opens the service
        // list with category_id 4.
        row(repairs.findViewById(R.id.rvGroupCategories), "Plumbing").performClick()
        val list = shadowOf(home).nextStartedActivity
        assertEquals(ServiceListActivity::class.java.name, list.component!!.className)
        assertEquals(4, list.getIntExtra("category_id", 0))

        // An offer opens a dialog of its services. Add and then plus set qty 2, which the sheet,
        // CartManager and the home badge all reflect.
        row(home.findViewById(R.id.rvSpecialOffers), "Winter Deals").performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("Winter Deals", (sheet.findViewById<TextView>(R.id.txtSheetTitle)).text.toString())
        val service = row(sheet.findViewById(R.id.rvSheetServices), "AC Service (Split)")
        service.findViewById<View>(R.id.btnAdd).performClick()
        service.findViewById<View>(R.id.btnPlus).performClick()
        assertEquals("2", service.findViewById<TextView>(R.id.txtQty).text.toString())
        assertEquals(2, CartManager.getQtyForService(home, 4))
        assertEquals("2", TestHost.text(home, R.id.txtCartBadge))
        service.findViewById<View>(R.id.btnView).performClick()
        val details = shadowOf(home).nextStartedActivity
        assertEquals(ServiceDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(4, details.getIntExtra("service_id", 0))
    }

    @Test
    fun pickedPlaceBecomesTheHeaderAndHomeReloadsForItsZone() {
        val home = openHome(1, "Connaught Place")

        TestHost.click(home, R.id.layoutLocation)
        // The location click starts the place picker for a result. The picker is built from that
        // intent, filled by tag, and its result handed back to home.
        val request = shadowOf(home).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(AutocompleteActivity::class.java, request.intent).setup().get()
        mapOf(
            AutocompleteActivity.TAG_NAME to "DLF Cyber Hub", AutocompleteActivity.TAG_ADDRESS to "DLF Cyber City, Gurugram",
            AutocompleteActivity.TAG_LATITUDE to "28.495", AutocompleteActivity.TAG_LONGITUDE to "77.089"
        ).forEach { (tag, value) -> picker.window.decorView.findViewWithTag<TextView>(tag).text = value }
        picker.window.decorView.findViewWithTag<View>(AutocompleteActivity.TAG_DONE).performClick()
        shadowOf(home).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        assertEquals("DLF Cyber Hub", TestHost.text(home, R.id.txtLocationName))
        assertEquals("DLF Cyber City, Gurugram", TestHost.text(home, R.id.txtLocationCity))
        // The picked coordinates resolve to zone 3, "Cyber City", which home saves to prefs; that
        // zone's home has a single highlight group.
        TestHost.waitFor { titles(home, R.id.rvOtherHighlightGroups) == listOf("Home Services") }
        assertEquals(3, TestHost.prefs().getInt("zone_id", 0))
        assertEquals("Cyber City", TestHost.prefs().getString("zone_name", null))
    }

    /** The card at [pos] as the window laid the pager out, with pending adapter changes applied at that same size. */
    private fun card(home: Activity, pos: Int): View? {
        val pager = pager(home)
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(pager.height, View.MeasureSpec.EXACTLY))
        pager.layout(pager.left, pager.top, pager.right, pager.bottom)
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pos)?.itemView
    }

    /**
     * Gives null when the card is missing or the view is not VISIBLE, so waitFor can poll until a
     * text appears.
     */
    private fun cardText(home: Activity, pos: Int, id: Int) =
        card(home, pos)?.findViewById<TextView>(id)?.let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun pager(home: Activity) = home.findViewById<ViewPager2>(R.id.vpActiveBookings)

    /**
     * Reads booking codes straight from the adapter in pager order, without depending on what is
     * laid out.
     */
    private fun codes(home: Activity) = (pager(home).adapter as ActiveBookingsPagerAdapter).let { a ->
        (0 until a.itemCount).map { a.getItemAt(it)!!.booking_code }
    }

    /** Swipes to the second card, TDX00003 (an estimate sent), and waits for its first poll. */
    private fun swipeToTheEstimate(home: Activity) {
        // The logged-in user has three active bookings. setCurrentItem with false jumps to card 1
        // without a scroll animation.
        TestHost.waitFor { pager(home).adapter!!.itemCount == 3 }
        pager(home).setCurrentItem(1, false)
        TestHost.waitFor { cardText(home, 1, R.id.tvActiveBookingEstimate) != null }
    }

    @Test
    fun activeBookingsAreShownPolledNotifiedOnceAndTheLastCompletedOneRebooked() {
        val notifications = TestHost.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val home = TestHost.login() as HomeActivity
        swipeToTheEstimate(home)
        assertEquals(listOf("TDX00001", "TDX00003", "TDX00004"), codes(home))
        assertEquals("TDX00003", cardText(home, 1, R.id.tvActiveBookingCode))
        assertEquals("Status: assigned", cardText(home, 1, R.id.tvActiveBookingStatus))
        assertEquals("Estimate received. Tap to view", cardText(home, 1, R.id.tvActiveBookingEstimate))
        // Exactly one notification is posted, for the estimate on TDX00003.
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        card(home, 1)!!.findViewById<View>(R.id.btnActiveBookingView).performClick()
        // The card's view button opens booking id 3.
        assertEquals(3, shadowOf(home).nextStartedActivity.getIntExtra("EXTRA_BOOKING_ID", 0))

        // The same estimate does not notify again, even from a Home opened later.
        notifications.cancelAll()
        val again = TestHost.launch(HomeActivity::class.java)
        swipeToTheEstimate(again)
        // After cancelAll, the second home posts nothing for the same estimate, so the
        // already-notified state is kept beyond a single screen.
        assertEquals(0, shadowOf(notifications).allNotifications.size)

        // The user accepts the estimate elsewhere; the next poll (every 5 s) shows the new status.
        RetrofitClient.api.acceptEstimate(1, AcceptEstimateRequest(3)).execute()
        TestHost.nextPoll { cardText(again, 1, R.id.tvActiveBookingStatus) == "Status: start_pending" }
        assertEquals("Estimate accepted. Tap to view", cardText(again, 1, R.id.tvActiveBookingEstimate))

        TestHost.waitFor { home.findViewById<View>(R.id.cardRebooking).visibility == View.VISIBLE }
        TestHost.click(home, R.id.btnRebook)
        TestHost.waitFor { TestHost.nextClass(home) != null }
        val cart = TestHost.next(home)
        assertTrue(cart is CartActivity)
        // Rebooking fills the cart from the last completed booking: service 4 × 1 and service 7 ×
        // 2, three items in all.
        assertEquals(listOf(4 to 1, 7 to 2), CartManager.getItems(cart).map { it.serviceId to it.qty })
        assertEquals("Cart (3 items)", TestHost.text(cart, R.id.txtTitle))
    }

    @Test
    fun aCompletedBookingAwaitingItsRatingOffersRateNowUntilRated() {
        val home = TestHost.login() as HomeActivity
        // Card 0, TDX00001, is completed and not yet rated, so its view button reads "Rate now".
        TestHost.waitFor { cardText(home, 0, R.id.btnActiveBookingView) == "Rate now" }
        assertEquals("TDX00001", cardText(home, 0, R.id.tvActiveBookingCode))
        card(home, 0)!!.findViewById<View>(R.id.btnActiveBookingView).performClick()
        val rating = TestHost.next(home)
        assertTrue(rating is MyRatingActivity)
        assertEquals(1, rating.intent.getIntExtra("EXTRA_BOOKING_ID", 0))
        // The rating screen is told it was opened from the prompt.
        assertTrue(rating.intent.getBooleanExtra("EXTRA_FROM_PROMPT", false))

        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        TestHost.click(rating, R.id.btnSubmitRating)
        TestHost.waitFor { rating.isFinishing }
        val after = TestHost.next(rating)
        assertTrue(after is HomeActivity)
        // Once rated, TDX00001 leaves the pager and two cards remain.
        TestHost.waitFor { pager(after).adapter!!.itemCount == 2 }
        assertEquals(listOf("TDX00003", "TDX00004"), codes(after))
    }
}
