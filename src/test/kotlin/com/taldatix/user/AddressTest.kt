/*
 * Robolectric tests that drive the checkout and slot screens through TestHost and CheckoutFlow.
 * They pick a place, fill address forms, and delete or edit saved addresses, then read what
 * reached the booking request or the stored addresses. Each test starts from TestHost.reset() and
 * checks toasts, view text and the JSON extra handed to the payment screen.
 */
package com.taldatix.user

import android.widget.EditText
import android.widget.TextView
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.taldatix.user.ui.AddressDetailsActivity
import com.taldatix.user.ui.AddressSearchActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11 (a new address from a picked place) and the slot page's new and edited addresses (J12). */
@RunWith(RobolectricTestRunner::class)
class AddressTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Sets the text of the EditText with the given id on any screen, so tests can type into form
     * fields.
     */
    private fun edit(screen: android.app.Activity, id: Int, value: String) = screen.findViewById<EditText>(id).setText(value)

    @Test
    fun aPickedPlaceBecomesTheNewAddressOfACashBooking() {
        CheckoutFlow.loginWithCart()
        val checkout = CheckoutFlow.checkout()
        TestHost.click(checkout, R.id.btnConfirm)
        // From the checkout's address sheet, adding another address opens the place search rather
        // than an inline form.
        CheckoutFlow.sheetButton(R.id.btnAddAnother)
        val search = TestHost.next(checkout)
        assertEquals(AddressSearchActivity::class.java, search.javaClass)

        TestHost.click(search, R.id.etSearch)
        CheckoutFlow.pickPlace(search, AutocompleteActivity.TAG_NAME to "Janpath Market",
            AutocompleteActivity.TAG_ADDRESS to "Janpath, New Delhi",
            AutocompleteActivity.TAG_LATITUDE to "28.62", AutocompleteActivity.TAG_LONGITUDE to "77.22")
        val details = TestHost.next(search)
        assertEquals(AddressDetailsActivity::class.java, details.javaClass)
        assertEquals("Janpath, New Delhi", TestHost.text(details, R.id.tvPickedAddress))
        TestHost.click(details, R.id.btnSaveProceed)
        // Saving before a house or flat number is typed is refused with this toast.
        assertEquals("House/Flat number required", TestHost.toast())
        edit(details, R.id.etHouseFlat, "Shop 7")
        TestHost.click(details, R.id.rbWork)
        TestHost.click(details, R.id.btnSaveProceed)
        // Saving is asynchronous, so the test waits until the next screen has been started before
        // reading it.
        TestHost.waitFor { TestHost.nextClass(details) != null }

        val slot = TestHost.next(details)
        CheckoutFlow.loaded(slot)
        assertEquals("Work", TestHost.text(slot, R.id.txtSelectedAddressTitle))
        // The slot page's address body begins with the typed house number, followed by the picked
        // place's address.
        assertTrue(TestHost.text(slot, R.id.txtSelectedAddressBody).startsWith("Shop 7, Janpath, New Delhi"))
        val status = CheckoutFlow.pay(CheckoutFlow.confirmTomorrowAt10(slot), wallet = false)!!
        TestHost.waitFor { TestHost.text(status, R.id.tvBookingAddress).contains("Shop 7") }
        assertEquals("Payment: cash (pending)", TestHost.text(status, R.id.tvPaymentInfo))
        // The stored label is lowercase even though the slot page shows it capitalised.
        assertEquals("work", CheckoutFlow.addresses().first { it.house_no == "Shop 7" }.label)
    }

    @Test
    fun newAddressFormChecksAddressCityPincodeAndLocation() {
        TestHost.login("9000000001")
        CheckoutFlow.fillCart(7)
        val slot = CheckoutFlow.slot()
        // The test waits for the new-address form to be visible before typing into it.
        TestHost.waitFor { slot.findViewById<android.view.View>(R.id.layoutNewAddress).isShown }
        CheckoutFlow.pickDate(slot, 1)
        CheckoutFlow.tap(CheckoutFlow.chip(slot, R.id.chipGroupSlots, "10 AM"))

        edit(slot, R.id.etAddress, "Janpath")
        edit(slot, R.id.etCity, "New Delhi")
        TestHost.click(slot, R.id.btnConfirm)
        // Validation runs in order: a missing pincode is reported first, then a missing map
        // location, and neither case starts another screen.
        assertEquals("Please fill address, city and pincode.", TestHost.toast())
        edit(slot, R.id.etPincode, "110001")
        TestHost.click(slot, R.id.btnConfirm)
        assertEquals("Please select location on map.", TestHost.toast())
        assertNull(TestHost.nextClass(slot))

        TestHost.click(slot, R.id.etSearchLocation)
        CheckoutFlow.pickPlace(slot, AutocompleteActivity.TAG_ADDRESS to "Janpath Lane",
            AutocompleteActivity.TAG_LATITUDE to "28.62", AutocompleteActivity.TAG_LONGITUDE to "77.22",
            AutocompleteActivity.TAG_POSTAL_CODE to "110002")
        // The picked place's postal code overwrites the typed pincode 110001.
        assertEquals("110002", TestHost.text(slot, R.id.etPincode))
        TestHost.click(slot, R.id.btnConfirm)
        val payment = TestHost.next(slot)
        val address = JSONObject(payment.intent.getStringExtra("EXTRA_BOOKING_REQUEST_JSON")!!).getJSONObject("address")
        // A null address_id marks the address as new, and the typed address line has been replaced
        // by the picked place's address.
        assertTrue(address.isNull("address_id"))
        assertEquals(listOf("Janpath Lane", "New Delhi", "110002", "28.62"),
            listOf("address_line", "city", "pincode", "latitude").map { address.getString(it) })
    }

    @Test
    fun anAddressDeletedFromTheOpenSheetLeavesIt() {
        CheckoutFlow.loginWithCart()
        val slot = CheckoutFlow.slot(addressId = 2)
        CheckoutFlow.loaded(slot)
        TestHost.click(slot, R.id.cardSelectAddress)
        // With address 2 preselected, the first row of the open sheet is deleted; once the delete
        // answer arrives, only the row labelled Office remains.
        CheckoutFlow.tap(CheckoutFlow.addressRows()[0].findViewById(R.id.btnDelete))
        TestHost.waitForAnswer("delete_user_address.php")
        assertEquals(listOf("Office"), CheckoutFlow.addressRows().map { it.findViewById<TextView>(R.id.txtLabel).text.toString() })
    }

    @Test
    fun editingASavedAddressFromCheckoutUpdatesItBeforePayment() {
        CheckoutFlow.loginWithCart()
        val checkout = CheckoutFlow.checkout()
        TestHost.click(checkout, R.id.btnConfirm)
        // Editing the second saved row opens the inline form filled from that address, shown here
        // by its pincode.
        CheckoutFlow.tap(CheckoutFlow.addressRows()[1].findViewById(R.id.btnEdit))
        assertTrue(checkout.findViewById<android.view.View>(R.id.layoutNewAddress).isShown)
        assertEquals("201301", TestHost.text(checkout, R.id.etPincode))

        edit(checkout, R.id.etPincode, "201304")
        val payment = CheckoutFlow.confirmTomorrowAt10(checkout)
        val request = JSONObject(payment.intent.getStringExtra("EXTRA_BOOKING_REQUEST_JSON")!!)
        // The edited address keeps its id in the booking request, and the stored copy gets the new
        // pincode while keeping its house number.
        assertEquals(2, request.getJSONObject("address").getInt("address_id"))
        val office = CheckoutFlow.addresses().first { it.id == 2 }
        assertEquals("201304" to "4th Floor, Tower B", office.pincode to office.house_no)
    }
}
