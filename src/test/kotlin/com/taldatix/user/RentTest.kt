/*
 * Drives the rent flow: choosing an item on the Rent tab, picking dates and a plan on checkout,
 * and waiting for the rent_quote.php answer. It then chooses an address and a slot until the rent
 * booking appears in its list and its details. Helpers lay out RecyclerViews by hand, answer the
 * date picker dialog and click slot chips, so each test reads the screen as a user would see it.
 * The checkout tests compare the server quote with the local estimate shown without a quote, and
 * check that a quote is dropped once its dates or plan change.
 */
package com.taldatix.user

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.ChipGroup
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.taldatix.user.network.RentItemDto
import com.taldatix.user.ui.AddressSlotActivity
import com.taldatix.user.ui.BookingsActivity
import com.taldatix.user.ui.RentActivity
import com.taldatix.user.ui.RentBookingDetailsActivity
import com.taldatix.user.ui.RentCheckoutActivity
import com.taldatix.user.ui.adapter.RentItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.util.Locale

/** J16 and J17: renting an item through quote, address and slot to the rent bookings list and details. */
@RunWith(RobolectricTestRunner::class)
class RentTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Measures and lays out the list at 1080 wide so the row at pos gets a view holder; a row past
     * the 4000 height bound stays unbound and the !! fails.
     */
    private fun row(rv: RecyclerView, pos: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun pickDate(screen: Activity, field: Int, date: LocalDate) {
        TestHost.click(screen, field)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0 and LocalDate months start at 1, so April (4) is
        // passed as 3.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs anything the date listener posted, so the caller reads an
        // updated screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the checkout of the rent item at [pos] from the Rent tab, logged in. */
    private fun checkout(pos: Int): Activity {
        val home = TestHost.login()
        TestHost.click(home, R.id.navRent)
        val rent = TestHost.next(home)
        assertTrue(rent is RentActivity)
        val rv = rent.findViewById<RecyclerView>(R.id.rvRentItems)
        // Rent items load from the backend; the wait ends once the list has a row at pos.
        TestHost.waitFor { (rv.adapter?.itemCount ?: 0) > pos }
        row(rv, pos).findViewById<View>(R.id.btnRentNow).performClick()
        return TestHost.next(rent).also { assertTrue(it is RentCheckoutActivity) }
    }

    /** The local estimate may already show the quoted total, so the wait is for the quote's answer itself. */
    private fun quoteShown(screen: Activity, total: String) {
        TestHost.waitForAnswer("rent_quote.php")
        assertEquals(total, TestHost.text(screen, R.id.txtTotalAmount))
    }

    /** Picks tomorrow and a slot on the slot screen in rent mode and confirms; returns the screen that opens. */
    private fun confirmRentSlot(slot: Activity): Activity {
        assertEquals("Select date & time", TestHost.text(slot, R.id.txtTitle))
        assertEquals("Confirm rent booking", TestHost.text(slot, R.id.btnConfirm))
        pickDate(slot, R.id.tvSelectedDate, LocalDate.now().plusDays(1))
        slot.findViewById<ChipGroup>(R.id.chipGroupSlots).getChildAt(2).performClick()
        TestHost.click(slot, R.id.btnConfirm)
        // The booking request answers later, so the test waits for the slot screen to start its
        // next activity before checking the toast.
        TestHost.waitFor { TestHost.nextClass(slot) != null }
        assertEquals("Rent booking placed!", TestHost.toast())
        // A placed rent booking lands on the bookings screen, whose Rent tab opens the rent
        // bookings list.
        return TestHost.next(slot).also { assertTrue(it is BookingsActivity) }
    }

    @Test
    fun rentingAnItemBooksItAndListsIt() {
        val checkout = checkout(0)
        assertEquals("Hospital Bed (Manual)", TestHost.text(checkout, R.id.txtItemName))
        val today = LocalDate.now()
        pickDate(checkout, R.id.tvStartDate, today)
        pickDate(checkout, R.id.tvEndDate, today.plusDays(3))
        // Three days of the bed at ₹250 a day give ₹750, and its ₹5000 deposit brings the quote to
        // ₹5750.
        quoteShown(checkout, "₹5750")
        assertEquals("3", TestHost.text(checkout, R.id.txtTotalDays))
        assertEquals("₹750", TestHost.text(checkout, R.id.txtRentAmount))
        assertEquals("₹5000", TestHost.text(checkout, R.id.txtDeposit))
        TestHost.click(checkout, R.id.btnConfirm)

        val pay = TestHost.next(checkout)
        assertTrue(pay is AddressSlotActivity)
        TestHost.waitFor { TestHost.text(pay, R.id.txtSelectedAddressTitle) == "Home" }
        // The address screen must show the same ₹5750 the quote gave.
        assertEquals("₹5750", TestHost.text(pay, R.id.txtPayTotal))
        TestHost.click(pay, R.id.btnConfirm)
        // Confirming opens a bottom sheet of saved addresses; the test clicks its first row, and
        // Proceed opens the slot screen.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        row(sheet.findViewById(R.id.rvAddresses)!!, 0).performClick()
        sheet.findViewById<View>(R.id.btnProceed)!!.performClick()
        val slot = TestHost.next(pay)
        TestHost.waitFor { TestHost.text(slot, R.id.txtSelectedAddressTitle) == "Home" }
        val bookings = confirmRentSlot(slot)

        // Rent bookings sit behind tabRent, which opens a separate screen.
        TestHost.click(bookings, R.id.tabRent)
        val rentBookings = TestHost.next(bookings)
        val rv = rentBookings.findViewById<RecyclerView>(R.id.rvRentBookings)
        // The new booking makes three rent bookings in the list; it is listed first and numbered
        // #3, as the details screen shows.
        TestHost.waitFor { rv.adapter?.itemCount == 3 }
        val newest = row(rv, 0)
        // The dates line joins ISO dates with two spaces on each side of the arrow and counts days
        // as end minus start.
        assertEquals(listOf("Rent: Hospital Bed (Manual)", "Dates: $today  →  ${today.plusDays(3)}  (3 days)", "Requested", "₹5750"),
            TestHost.visibleTexts(newest))
        newest.performClick()
        val details = TestHost.next(rentBookings)
        assertTrue(details is RentBookingDetailsActivity)
        assertEquals("Rent booking: #3", TestHost.text(details, R.id.tvRentBookingCode))
        assertEquals("Hospital Bed (Manual)", TestHost.text(details, R.id.tvRentItemName))
        assertEquals("Requested", TestHost.text(details, R.id.chipRentStatus))
        assertEquals("Dates: $today  →  ${today.plusDays(3)}  (3 days)", TestHost.text(details, R.id.tvRentDates))
    }

    @Test
    fun anItemWithOnlyAOneTimePriceIsNotPricedPerDay() {
        val rent = TestHost.launch(RentActivity::class.java)
        val rv = rent.findViewById<RecyclerView>(R.id.rvRentItems)
        TestHost.waitFor { rv.adapter?.itemCount == 4 }
        assertEquals("₹250/day", row(rv, 0).findViewById<TextView>(R.id.txtRentPrices).text.toString())
        (rv.adapter as RentItemAdapter).update(listOf(RentItemDto(5, "Walker", null, 0.0, null, 1500.0, null, null, "active")))
        // After the adapter is given an item that has only a one-time price of 1500, the row shows
        // ₹1500 with no /day suffix.
        assertEquals("₹1500", row(rv, 0).findViewById<TextView>(R.id.txtRentPrices).text.toString())
    }

    @Test
    fun aNewAddressKeepsTheRentDetailsUpToTheBooking() {
        val checkout = checkout(1)
        pickDate(checkout, R.id.tvStartDate, LocalDate.now().plusDays(2))
        pickDate(checkout, R.id.tvEndDate, LocalDate.now().plusDays(7))
        quoteShown(checkout, "₹2600")
        TestHost.click(checkout, R.id.btnConfirm)
        val pay = TestHost.next(checkout)
        TestHost.waitFor { TestHost.text(pay, R.id.txtSelectedAddressTitle) == "Home" }
        // Confirm opens the address sheet; its Add another button leads to the search screen
        // instead of a saved address.
        TestHost.click(pay, R.id.btnConfirm)
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.btnAddAnother)!!.performClick()

        val search = TestHost.next(pay)
        TestHost.click(search, R.id.etSearch)
        // Tapping search starts the autocomplete screen; the test launches its intent by hand and
        // feeds the result back to the search screen.
        val pickIntent = shadowOf(search).nextStartedActivity
        val form = TestHost.launch(AutocompleteActivity::class.java, pickIntent)
        // Fills the tagged name, address and coordinate fields and presses done, so the form
        // returns a picked place as its result.
        mapOf(AutocompleteActivity.TAG_NAME to "Khan Market", AutocompleteActivity.TAG_ADDRESS to "Khan Market, New Delhi",
            AutocompleteActivity.TAG_LATITUDE to "28.60", AutocompleteActivity.TAG_LONGITUDE to "77.23")
            .forEach { (tag, value) -> form.window.decorView.findViewWithTag<EditText>(tag).setText(value) }
        form.window.decorView.findViewWithTag<View>(AutocompleteActivity.TAG_DONE).performClick()
        shadowOf(search).receiveResult(pickIntent, shadowOf(form).resultCode, shadowOf(form).resultIntent)

        val details = TestHost.next(search)
        // Only the house number is typed; the rest of the address body comes from the picked
        // place, as the slot check below shows.
        details.findViewById<EditText>(R.id.etHouseFlat).setText("B-7")
        TestHost.click(details, R.id.btnSaveProceed)
        TestHost.waitFor { TestHost.nextClass(details) != null }
        val slot = TestHost.next(details)
        TestHost.waitFor { TestHost.text(slot, R.id.txtSelectedAddressBody).startsWith("B-7, Khan Market") }
        // The ₹2600 quote must survive the detour through adding a new address.
        assertEquals("₹2600", TestHost.text(slot, R.id.txtPayTotal))
        confirmRentSlot(slot)
    }

    private fun plan(screen: Activity, position: Int) {
        screen.findViewById<Spinner>(R.id.spinnerPlanType).setSelection(position)
        // Advancing TestHost by 100 after the selection lets the plan change take effect before
        // the next step reads the screen.
        TestHost.advance(100)
    }

    @Test
    fun beforeAQuoteTheDaysBetweenTheDatesGiveALocalEstimate() {
        // The oxygen concentrator has no yearly plan, so its quote is refused and the local estimate stays.
        val checkout = checkout(2)
        plan(checkout, 2)
        val start = LocalDate.now().plusDays(1)
        pickDate(checkout, R.id.tvStartDate, start)
        // With only a start date there are no days yet, so confirm stays disabled.
        assertEquals("0", TestHost.text(checkout, R.id.txtTotalDays))
        assertFalse(checkout.findViewById<View>(R.id.btnConfirm).isEnabled)
        pickDate(checkout, R.id.tvEndDate, start.plusMonths(1))
        TestHost.waitForAnswer("rent_quote.php")
        // The day count depends on month lengths from today, so the expected values are computed.
        // For a 30-day month at ₹600 a day, the rent is ₹18000 and the amount to pay with the
        // ₹15000 deposit is ₹33000.
        val days = java.time.temporal.ChronoUnit.DAYS.between(start, start.plusMonths(1))
        assertEquals(days.toString(), TestHost.text(checkout, R.id.txtTotalDays))
        assertEquals("₹${600 * days}", TestHost.text(checkout, R.id.txtRentAmount))
        assertEquals("₹15000", TestHost.text(checkout, R.id.txtDeposit))
        assertEquals("To pay ₹${600 * days + 15000}", TestHost.text(checkout, R.id.tvToPay))
        assertTrue(checkout.findViewById<View>(R.id.btnConfirm).isEnabled)
        // No deposit rule applies to this estimate, so the rule's info line stays hidden.
        assertEquals(View.GONE, checkout.findViewById<View>(R.id.txtDepositRuleInfo).visibility)

        // A new start date drops the end date and the estimate with it.
        pickDate(checkout, R.id.tvStartDate, start.plusDays(1))
        // The end date goes back to its placeholder label.
        assertEquals("End date", TestHost.text(checkout, R.id.tvEndDate))
        assertEquals("0", TestHost.text(checkout, R.id.txtTotalDays))
        assertFalse(checkout.findViewById<View>(R.id.btnConfirm).isEnabled)
    }

    @Test
    fun theQuoteAppliesTheDepositRuleAndShowsTheSaving() {
        // Wheelchair, monthly: 3–5 months ₹1000 deposit, 6+ months ₹0, otherwise the full ₹2000.
        val checkout = checkout(1)
        plan(checkout, 1)
        val start = LocalDate.now().plusDays(1)
        val rule = checkout.findViewById<TextView>(R.id.txtDepositRuleInfo)
        val saving = checkout.findViewById<View>(R.id.rowDepositSavings)

        pickDate(checkout, R.id.tvStartDate, start)
        pickDate(checkout, R.id.tvEndDate, start.plusMonths(4))
        quoteShown(checkout, "₹8200")
        // Four months cost ₹7200, which is ₹1800 a month. The 3–5 month rule sets a ₹1000 deposit,
        // saving ₹1000 of the full ₹2000.
        assertEquals("₹7200", TestHost.text(checkout, R.id.txtRentAmount))
        assertEquals("₹1000", TestHost.text(checkout, R.id.txtDeposit))
        assertEquals("Security deposit: ₹1000", TestHost.text(checkout, R.id.txtItemDeposit))
        assertEquals("₹1000 deposit for 3–5 months", rule.text.toString())
        assertEquals(View.VISIBLE, saving.visibility)
        assertEquals("₹1000", TestHost.text(checkout, R.id.txtDepositSavings))

        // The start date is picked again because only a new start date clears the end date for a
        // fresh pick.
        pickDate(checkout, R.id.tvStartDate, start)
        pickDate(checkout, R.id.tvEndDate, start.plusMonths(7))
        // Seven months at ₹1800 is ₹12600 with a ₹0 deposit, so the whole ₹2000 deposit is saved.
        quoteShown(checkout, "₹12600")
        assertEquals("₹0 deposit for 6+ months", rule.text.toString())
        assertEquals("₹2000", TestHost.text(checkout, R.id.txtDepositSavings))

        pickDate(checkout, R.id.tvStartDate, start)
        pickDate(checkout, R.id.tvEndDate, start.plusMonths(1))
        // One month is ₹1800 plus the full ₹2000 deposit; no rule applies, so the rule and saving
        // rows are hidden.
        quoteShown(checkout, "₹3800")
        assertEquals(View.GONE, rule.visibility)
        assertEquals(View.GONE, saving.visibility)
    }

    @Test
    fun aQuoteHoldsOnlyForTheDatesAndPlanItWasAskedFor() {
        // Oxygen concentrator: monthly, 6 months is ₹54000 with its ₹7500 rule deposit; it has no yearly plan.
        val checkout = checkout(2)
        plan(checkout, 1)
        val start = LocalDate.now().plusDays(1)
        pickDate(checkout, R.id.tvStartDate, start)
        pickDate(checkout, R.id.tvEndDate, start.plusMonths(6))
        // Six months on the monthly plan is ₹54000, plus the ₹7500 rule deposit, giving ₹61500.
        quoteShown(checkout, "₹61500")
        // The local estimate for the same dates uses ₹600 a day and the full ₹15000 deposit; the
        // later checks expect exactly this text.
        val estimate = "To pay ₹${600 * java.time.temporal.ChronoUnit.DAYS.between(start, start.plusMonths(6)) + 15000}"

        // Another plan drops the monthly quote; the yearly one is refused, so the local estimate stays.
        plan(checkout, 2)
        TestHost.waitForAnswer("rent_quote.php")
        assertEquals(estimate, TestHost.text(checkout, R.id.tvToPay))
        assertEquals(View.GONE, checkout.findViewById<View>(R.id.txtDepositRuleInfo).visibility)

        // A new start date brings back the item's deposit.
        plan(checkout, 1)
        quoteShown(checkout, "₹61500")
        pickDate(checkout, R.id.tvStartDate, start)
        // Picking the start again drops the quote, so the deposit line returns to the item's full
        // ₹15000.
        assertEquals("₹15000", TestHost.text(checkout, R.id.txtDeposit))

        // The monthly quote for the new end date is still on its way when yearly is picked: it is dropped.
        TestHost.withAnswersHeld {
            pickDate(checkout, R.id.tvEndDate, start.plusMonths(6))
            plan(checkout, 2)
        }
        TestHost.waitForAnswer("rent_quote.php")
        // A late monthly quote that was applied would show ₹61500 here instead of the estimate.
        assertEquals(estimate, TestHost.text(checkout, R.id.tvToPay))
    }

    @Test
    fun datesGoOnInAsciiDigitsUnderAnyLocale() {
        val locale = Locale.getDefault()
        try {
            val checkout = checkout(0)
            // The locale changes only after the first checkout has opened, so only the relaunch
            // runs under ar-EG.
            Locale.setDefault(Locale.forLanguageTag("ar-EG"))
            // The checkout opened again under a locale with its own digits: 15 days of the bed give its ₹2500 deposit rule.
            val again = TestHost.launch(RentCheckoutActivity::class.java, checkout.intent)
            val today = LocalDate.now()
            pickDate(again, R.id.tvStartDate, today)
            pickDate(again, R.id.tvEndDate, today.plusDays(15))
            TestHost.waitForAnswer("rent_quote.php")
            TestHost.click(again, R.id.btnConfirm)
            val next = shadowOf(again).nextStartedActivity
            // The extras must hold ISO dates as LocalDate.toString writes them, in ASCII digits,
            // even under ar-EG.
            assertEquals(listOf("$today", "${today.plusDays(15)}"),
                listOf("EXTRA_RENT_START_DATE", "EXTRA_RENT_END_DATE").map { next.getStringExtra(it) })
            // 15 days at ₹250 is ₹3750, and the ₹2500 rule deposit brings the total to ₹6250.
            assertEquals(15 * 250.0 + 2500, next.getDoubleExtra("EXTRA_RENT_TOTAL_AMOUNT", 0.0), 0.001)
        } finally {
            // Locale.setDefault is global to the JVM, so the original locale is restored even when
            // an assertion fails, keeping other tests unaffected.
            Locale.setDefault(locale)
        }
    }
}
