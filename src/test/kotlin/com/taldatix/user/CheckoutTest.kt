/*
 * Shared checkout helpers plus tests of the checkout and slot pages. CheckoutFlow drives the
 * screens the way a user would: it logs in and fills the cart, opens checkout from the cart, picks
 * an address in the bottom sheet, a date in the picker and a slot chip, then pays. Each step
 * returns the next screen, so tests can chain the steps. Helpers that click call
 * TestHost.advance(0) so posted work runs before the caller reads the screen. Payable amounts
 * follow subtotal minus 10% plus tip, and the slot page hands payment a JSON booking request in
 * EXTRA_BOOKING_REQUEST_JSON.
 */
package com.taldatix.user

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.ui.AddressSlotActivity
import com.taldatix.user.ui.CartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.TimeZone

/** Steps of the checkout, slot and payment screens shared by the J10-J13 tests. */
internal object CheckoutFlow {
    /**
     * Services the helpers add by id. getValue throws for any id not in this map, so fillCart
     * accepts only 3, 7 and 9.
     */
    private val services = mapOf(
        3 to ServiceDto(3, "Sofa Cleaning", null, 899.0, 60, null),
        7 to ServiceDto(7, "Fan Installation", null, 199.0, 30, null),
        9 to ServiceDto(9, "Tap Repair", null, 149.0, 30, null)
    )

    /** Logs in and puts the services in the cart (default: 199 + 149, whose payable fits the seeded wallet). */
    fun loginWithCart(vararg ids: Int = intArrayOf(7, 9)) {
        TestHost.login()
        fillCart(*ids)
    }

    /**
     * Each id adds exactly one unit of its service.
     */
    fun fillCart(vararg ids: Int) = ids.forEach { CartManager.addItem(TestHost.context, services.getValue(it), 1) }

    /** Cart -> proceed: the checkout screen, its saved addresses loaded. */
    fun checkout(): Activity {
        val cart = TestHost.launch(CartActivity::class.java)
        TestHost.click(cart, R.id.btnProceedBooking)
        // also runs loaded on the new screen, so callers receive checkout only after its saved
        // addresses have arrived.
        return TestHost.next(cart).also { loaded(it) }
    }

    /**
     * Opens the slot page directly in slot mode with a preselected address id. When no id is
     * given, 0 is passed.
     */
    fun slot(addressId: Int = 0): Activity = TestHost.launch(AddressSlotActivity::class.java, slotIntent(addressId))

    fun slotIntent(addressId: Int): Intent = Intent(TestHost.context, AddressSlotActivity::class.java)
        .putExtra(AddressSlotActivity.EXTRA_MODE_SLOT, true).putExtra(AddressSlotActivity.EXTRA_ADDRESS_ID, addressId)

    /** The saved addresses have arrived: the layout's "Select address" gives way to the chosen address's label. */
    fun loaded(screen: Activity) = TestHost.waitFor { TestHost.text(screen, R.id.txtSelectedAddressTitle) != "Select address" }

    /**
     * Returns the first chip whose text starts with prefix. first throws NoSuchElementException
     * when nothing matches, and the cast expects every child of the group to be a Chip.
     */
    fun chip(screen: Activity, group: Int, prefix: String): Chip {
        val g = screen.findViewById<ChipGroup>(group)
        return (0 until g.childCount).map { g.getChildAt(it) as Chip }.first { it.text.startsWith(prefix) }
    }

    /**
     * Clicks, then calls TestHost.advance(0) so work posted by the click is processed before the
     * caller asserts.
     */
    fun tap(view: View) {
        view.performClick()
        TestHost.advance(0)
    }

    /** The open bottom sheet's address rows, laid out. */
    fun addressRows(): List<View> {
        // The most recent dialog is taken to be the address bottom sheet. A height spec of 0 is
        // MeasureSpec.UNSPECIFIED, and the 4000 px layout height gives each address row a bound
        // holder.
        val rv = (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<RecyclerView>(R.id.rvAddresses)!!
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun sheetButton(id: Int) = tap((ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(id)!!)

    /**
     * Opens the picker from the date label, sets it to today plus daysAhead in the default time
     * zone, then confirms with the positive button.
     */
    fun pickDate(screen: Activity, daysAhead: Int) {
        TestHost.click(screen, R.id.tvSelectedDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Calendar.add carries over into the next month and year when the day passes the month's
        // end.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysAhead) }
        // DatePickerDialog takes a 0-based month, the same as Calendar.MONTH, so the fields pass
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    /** Tomorrow, 10 AM, confirm: the payment page that opens. */
    fun confirmTomorrowAt10(screen: Activity): Activity {
        pickDate(screen, 1)
        tap(chip(screen, R.id.chipGroupSlots, "10 AM"))
        TestHost.click(screen, R.id.btnConfirm)
        // Confirming may start payment only after asynchronous work, so the helper waits until a
        // started activity is recorded.
        TestHost.waitFor { TestHost.nextClass(screen) != null }
        return TestHost.next(screen)
    }

    /** Pays with the chosen method; returns the booking status screen, or null when the payment page stays. */
    fun pay(payment: Activity, wallet: Boolean): Activity? {
        // The balance label starting with "Wallet balance" marks that the wallet has loaded, so a
        // method is chosen only after that.
        TestHost.waitFor { TestHost.text(payment, R.id.tvWalletBalance).startsWith("Wallet balance") }
        TestHost.click(payment, if (wallet) R.id.rbWallet else R.id.rbCash)
        TestHost.click(payment, R.id.btnPayNow)
        // While a payment is pending the button reads "Processing...". Once it changes, either a
        // next screen was started, which is returned, or the payment page stayed, which gives
        // null.
        TestHost.waitFor { TestHost.text(payment, R.id.btnPayNow) != "Processing..." }
        return if (TestHost.nextClass(payment) == null) null else TestHost.next(payment)
    }

    /** Types into the place form that [from] opened and hands its result back. */
    fun pickPlace(from: Activity, vararg fields: Pair<String, String>) {
        // The place form is launched with the exact intent that from started, so it receives the
        // same extras.
        val request = shadowOf(from).nextStartedActivity
        val form = TestHost.launch(AutocompleteActivity::class.java, request)
        fields.forEach { (tag, value) -> form.window.decorView.findViewWithTag<EditText>(tag).setText(value) }
        form.window.decorView.findViewWithTag<View>(AutocompleteActivity.TAG_DONE).performClick()
        // Delivers the form's result code and data to from as the result of that request, as the
        // system does when a form finishes.
        shadowOf(from).receiveResult(request, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        TestHost.advance(0)
    }

    fun dialogInput(dialog: AlertDialog): EditText = findEdit(dialog.window!!.decorView)!!

    /**
     * A depth-first search that returns the first EditText in the view tree, or null when there is
     * none.
     */
    private fun findEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    /**
     * Reads user 1's addresses synchronously via execute. The !! fail the test when the body or
     * the list is null.
     */
    fun addresses() = RetrofitClient.api.getUserAddresses(1).execute().body()!!.addresses!!

    /**
     * Reads user 1's wallet balance synchronously in the same way, bypassing the screens.
     */
    fun walletBalance() = RetrofitClient.api.getUserWallet(1).execute().body()!!.balance
}

/** J10 checkout and the slot page's date and slots (J12). */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {

    @Before
    fun setUp() = TestHost.reset()

    private fun text(screen: Activity, id: Int) = TestHost.text(screen, id)

    @Test
    fun checkoutListsTheCartAndLeadsThroughAPickedSavedAddressToSlots() {
        CheckoutFlow.loginWithCart()
        val checkout = CheckoutFlow.checkout()
        assertEquals("Checkout", text(checkout, R.id.txtTitle))
        val shown = TestHost.visibleTexts(checkout.window.decorView)
        // ₹348 is the default cart, 199 + 149.
        assertTrue(shown.containsAll(listOf("Fan Installation", "Tap Repair", "₹348")))

        CheckoutFlow.tap(CheckoutFlow.chip(checkout, R.id.chipGroupTip, "₹50"))
        // With a ₹50 tip, 348 − 34.8 + 50 = 363.2, shown as "To pay ₹363".
        assertEquals("To pay ₹363", text(checkout, R.id.tvToPay))
        TestHost.click(checkout, R.id.btnConfirm)
        // Row 1 of the address sheet is the Office address, which the slot page's title confirms
        // below.
        val office = CheckoutFlow.addressRows()[1]
        CheckoutFlow.tap(office.findViewById(R.id.rbSelect))
        CheckoutFlow.sheetButton(R.id.btnProceed)

        val slot = TestHost.next(checkout)
        // The checkout screen finishes as the slot page opens.
        assertTrue(checkout.isFinishing)
        CheckoutFlow.loaded(slot)
        assertEquals("Select date & time", text(slot, R.id.txtTitle))
        assertEquals("Office", text(slot, R.id.txtSelectedAddressTitle))
        assertEquals(View.VISIBLE, slot.findViewById<View>(R.id.slotFlowContainer).visibility)
    }

    @Test
    fun tipChipsAndTheCustomTipSetThePayable() {
        CheckoutFlow.loginWithCart()
        val checkout = CheckoutFlow.checkout()
        // payable = subtotal - 10% + tip: 348 - 34.8 + tip
        assertEquals(listOf("₹348", "-₹35", "₹0", "₹313"),
            listOf(R.id.txtPaySubtotal, R.id.txtPaySavings, R.id.txtPayTip, R.id.txtPayTotal).map { text(checkout, it) })

        // A ₹100 tip gives 313.2 + 100 = 413.2, shown as ₹413.
        CheckoutFlow.tap(CheckoutFlow.chip(checkout, R.id.chipGroupTip, "₹100"))
        assertEquals("₹100", text(checkout, R.id.txtPayTip))
        assertEquals("₹413", text(checkout, R.id.txtPayTotal))

        CheckoutFlow.tap(CheckoutFlow.chip(checkout, R.id.chipGroupTip, "Custom"))
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // A custom tip of 75 gives 313.2 + 75 = 388.2, shown as ₹388.
        CheckoutFlow.dialogInput(dialog).setText("75")
        CheckoutFlow.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals("Tip: ₹75", text(checkout, R.id.txtSelectedTip))
        assertEquals("To pay ₹388", text(checkout, R.id.tvToPay))

        // Picking ₹50 and then cancelling the custom dialog leaves "No tip" checked, not ₹50, so
        // the tip is ₹0 and the payable falls back to 313.
        CheckoutFlow.tap(CheckoutFlow.chip(checkout, R.id.chipGroupTip, "₹50"))
        CheckoutFlow.tap(CheckoutFlow.chip(checkout, R.id.chipGroupTip, "Custom"))
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        CheckoutFlow.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(CheckoutFlow.chip(checkout, R.id.chipGroupTip, "No tip").isChecked)
        assertEquals("₹0", text(checkout, R.id.txtPayTip))
        assertEquals("To pay ₹313", text(checkout, R.id.tvToPay))
    }

    @Test
    fun slotPageSendsTheChosenSlotAndAddressToPayment() {
        CheckoutFlow.loginWithCart()
        val slot = CheckoutFlow.slot(addressId = 2)
        CheckoutFlow.loaded(slot)
        // Confirming before a date and slot are chosen only shows the toast and starts nothing.
        TestHost.click(slot, R.id.btnConfirm)
        assertEquals("Please select date and time slot.", TestHost.toast())

        val payment = CheckoutFlow.confirmTomorrowAt10(slot)
        assertEquals("Pay ₹313", text(payment, R.id.tvAmount))
        val request = org.json.JSONObject(payment.intent.getStringExtra("EXTRA_BOOKING_REQUEST_JSON")!!)
        assertEquals(2, request.getJSONObject("address").getInt("address_id"))
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        // %tF formats the date as year-month-day, the form the request's slot date is compared in.
        assertEquals(String.format("%tF", tomorrow), request.getJSONObject("slot").getString("date"))
        assertEquals("10:00:00", request.getJSONObject("slot").getString("time"))
        // The request keeps the unrounded 313.2, while the payment page shows ₹313.
        assertEquals(313.2, request.getDouble("total_amount"), 0.001)
        assertEquals(2, request.getJSONArray("items").length())
    }

    @Test
    fun aServiceAddedWhileAwayIsCountedOnReturn() {
        CheckoutFlow.loginWithCart()
        // A controller drives the lifecycle by hand. The test stops the page after "add more
        // service", adds service 3 while it is stopped, then restarts it, and the page re-reads
        // the cart: 199 + 149 + 899 = 1247.
        val controller = Robolectric.buildActivity(AddressSlotActivity::class.java, CheckoutFlow.slotIntent(2)).setup()
        val slot = controller.get()
        CheckoutFlow.loaded(slot)
        TestHost.click(slot, R.id.btnAddMoreService)
        controller.pause().stop()
        CheckoutFlow.fillCart(3)
        controller.restart().start().resume()

        assertEquals("₹1247", text(slot, R.id.txtPaySubtotal))
        val request = org.json.JSONObject(CheckoutFlow.confirmTomorrowAt10(slot).intent.getStringExtra("EXTRA_BOOKING_REQUEST_JSON")!!)
        // payable = (199 + 149 + 899) - 10%
        assertEquals(1122.3 to 3, request.getDouble("total_amount") to request.getJSONArray("items").length())
    }

    @Test
    fun slotLabelsAndPastSlotsHiddenToday() {
        // The device's clock reads 13:xx, so the morning slots are past today.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // The default zone is saved here and restored in finally, so later tests keep the real
        // zone.
        val zone = TimeZone.getDefault()
        // Chooses a GMT offset that puts local time in the 13th hour. At 9 UTC, for example, 13 −
        // 9 gives "GMT+04:00"; %+03d keeps the sign and pads to two digits, as in "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 13 - utcHour)))
        try {
            CheckoutFlow.loginWithCart()
            val slot = CheckoutFlow.slot(addressId = 1)
            val chips = slot.findViewById<ChipGroup>(R.id.chipGroupSlots)
            // Until a date is picked, the slot chips are hidden.
            assertEquals(View.GONE, chips.visibility)

            CheckoutFlow.pickDate(slot, 0)
            val all = (0 until chips.childCount).map { chips.getChildAt(it) as Chip }
            // Slots are hourly from 8 AM, so chip n starts at 8 + n o'clock: index 3 is 11 AM and
            // index 11 is 7 PM.
            assertEquals(listOf("8 AM–9 AM", "11 AM–12 PM", "12 PM–1 PM", "7 PM–8 PM"),
                listOf(all[0], all[3], all[4], all[11]).map { it.text.toString() })
            // At 13:xx today, chips 0 to 4, which end by 1 PM, are hidden. Chip 5 covers the
            // current hour and is left unchecked; every chip from index 6 on is visible.
            assertTrue(all.take(5).all { it.visibility == View.GONE })
            assertTrue(all.drop(6).all { it.visibility == View.VISIBLE })

            CheckoutFlow.pickDate(slot, 1)
            // For tomorrow, no slot is in the past, so every chip shows.
            assertTrue(all.all { it.visibility == View.VISIBLE })
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
