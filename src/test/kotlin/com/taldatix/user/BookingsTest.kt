/*
 * Robolectric tests that log in through TestHost, open the service bookings list and check its
 * rows, its status chip colours, and the screens a row or tab leads to. Every test starts from
 * TestHost.reset(), so login, cart and backend state from one test does not reach the next. The
 * rows helper must lay out the RecyclerView before any view holder exists, so the assertions read
 * rows in adapter order only after that layout pass.
 */
package com.taldatix.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.taldatix.user.ui.BookingStatusActivity
import com.taldatix.user.ui.BookingsActivity
import com.taldatix.user.ui.RentBookingDetailsActivity
import com.taldatix.user.ui.RentBookingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: the user's service bookings; and the status chip colours of both booking lists. */
@RunWith(RobolectricTestRunner::class)
class BookingsTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Waits until the adapter reports exactly count items. It then measures the list at 1080 px
     * wide with up to 8000 px of height and lays it out, so each row gets a bound view holder.
     * findViewHolderForAdapterPosition returns null for a position that was not laid out, and the
     * !! turns that into a test failure.
     */
    private fun rows(rv: RecyclerView, count: Int): List<View> {
        TestHost.waitFor { rv.adapter?.itemCount == count }
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * chipBackgroundColor is a ColorStateList, and defaultColor is the colour it uses when no view
     * state matches.
     */
    private fun chipColor(row: View, id: Int) = row.findViewById<Chip>(id).chipBackgroundColor!!.defaultColor

    /**
     * Resolves a colour resource to its ARGB int so it can be compared with what chipColor reads.
     */
    private fun color(id: Int) = TestHost.context.getColor(id)

    @Test
    fun myBookingsListTheUsersBookingsAndOpenTheirStatus() {
        val home = TestHost.login()
        TestHost.click(home, R.id.navBookings)
        val bookings = TestHost.next(home)
        assertTrue(bookings is BookingsActivity)
        // visibleTexts lists a row's visible texts in order. A cancelled row therefore carries a
        // fifth entry, its reason, which the assigned row lacks.
        val rows = rows(bookings.findViewById(R.id.rvBookings), 4)
        assertEquals(listOf("Booking: TDX00003", "Schedule: 2026-12-19 10:00:00", "Assigned", "₹424"), TestHost.visibleTexts(rows[0]))
        assertEquals(listOf("Booking: TDX00002", "Schedule: 2026-12-12 17:00:00", "Cancelled", "₹134",
            "Reason: Customer not available at the address"), TestHost.visibleTexts(rows[2]))
        // A completed booking shows its invoice total.
        assertEquals("₹1247", rows[3].findViewById<Chip>(R.id.chipAmount).text.toString())

        rows[0].performClick()
        val status = TestHost.next(bookings)
        assertTrue(status is BookingStatusActivity)
        // The status screen gets the numeric id 3 of booking TDX00003. The default of 0 is what
        // the assertion would see if the extra were absent.
        assertEquals(3, status.intent.getIntExtra(BookingStatusActivity.EXTRA_BOOKING_ID, 0))

        TestHost.click(bookings, R.id.tabRent)
        assertTrue(TestHost.next(bookings) is RentBookingsActivity)
    }

    @Test
    fun statusChipsTakeTheColourOfTheirStatus() {
        TestHost.login()
        // Here the bookings list is launched directly after login instead of being reached through
        // the home navigation.
        val bookings = TestHost.launch(BookingsActivity::class.java)
        val rows = rows(bookings.findViewById(R.id.rvBookings), 4)
        // Assigned and Start_pending share mf_secondary_variant, Cancelled uses mf_danger and
        // Completed uses mf_success. The next assertion pins the chip texts in the same order, so
        // each colour lines up with its status.
        assertEquals(
            listOf(R.color.mf_secondary_variant, R.color.mf_secondary_variant, R.color.mf_danger, R.color.mf_success).map(::color),
            rows.map { chipColor(it, R.id.chipStatus) })
        assertEquals(listOf("Assigned", "Start_pending", "Cancelled", "Completed"),
            rows.map { it.findViewById<Chip>(R.id.chipStatus).text.toString() })

        val rent = TestHost.launch(RentBookingsActivity::class.java)
        val rentRows = rows(rent.findViewById(R.id.rvRentBookings), 2)
        assertEquals(listOf("Requested", "Completed"), rentRows.map { it.findViewById<Chip>(R.id.chipRentStatus).text.toString() })
        // In the rent list, Requested takes the same colour as the in-progress service statuses
        // and Completed takes mf_success.
        assertEquals(listOf(R.color.mf_secondary_variant, R.color.mf_success).map(::color),
            rentRows.map { chipColor(it, R.id.chipRentStatus) })

        rentRows[1].performClick()
        val details = TestHost.next(rent)
        assertTrue(details is RentBookingDetailsActivity)
        assertEquals(listOf("Completed", "₹3680"), listOf(R.id.chipRentStatus, R.id.chipRentAmount).map { TestHost.text(details, it) })
        // chipColor accepts any root view, so the details screen's chip is searched from the
        // window's decor view.
        assertEquals(color(R.color.mf_success), chipColor(details.window.decorView, R.id.chipRentStatus))
    }
}
