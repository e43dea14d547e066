/*
 * Takes a logged-in cart through the slot screen to payment and checks both wallet outcomes with
 * CheckoutFlow helpers. A paid booking must open its status screen, empty the cart and lower the
 * wallet balance. A refused one must leave the payment screen, the cart and the balance as they
 * were.
 */
package com.taldatix.user

import com.taldatix.user.cart.CartManager
import com.taldatix.user.ui.BookingStatusActivity
import com.taldatix.user.ui.PaymentMethodActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: pay by cash or wallet, create_booking, then the booking's status. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    @Before
    fun setUp() = TestHost.reset()

    @Test
    fun walletPaymentBooksClearsTheCartAndOpensTheBookingStatus() {
        CheckoutFlow.loginWithCart()
        val payment = CheckoutFlow.confirmTomorrowAt10(CheckoutFlow.slot(addressId = 1).also { CheckoutFlow.loaded(it) })
        assertEquals(PaymentMethodActivity::class.java, payment.javaClass)
        // The balance arrives from the backend after the screen opens, so it is polled before the
        // amount is read.
        TestHost.waitFor { TestHost.text(payment, R.id.tvWalletBalance) == "Wallet balance: ₹500" }
        assertEquals("Pay ₹313", TestHost.text(payment, R.id.tvAmount))

        val status = CheckoutFlow.pay(payment, wallet = true)!!
        assertEquals(BookingStatusActivity::class.java, status.javaClass)
        assertEquals("Booking: TDX00006", TestHost.text(status, R.id.tvBookingCode))
        TestHost.waitFor { TestHost.text(status, R.id.tvPaymentInfo) == "Payment: wallet (paid)" }
        assertEquals("Work: Fan Installation, Tap Repair", TestHost.text(status, R.id.tvWorkDetails))
        assertEquals(0, CartManager.getTotalQty(TestHost.context))
        assertEquals(186.8, CheckoutFlow.walletBalance()!!, 0.001)
    }

    @Test
    fun walletPaymentIsRefusedWhenTheBalanceIsShort() {
        CheckoutFlow.loginWithCart(3, 7)
        val payment = CheckoutFlow.confirmTomorrowAt10(CheckoutFlow.slot(addressId = 1).also { CheckoutFlow.loaded(it) })
        assertEquals("Pay ₹988", TestHost.text(payment, R.id.tvAmount))

        // pay returns null because no next screen opens: ₹988 is more than the ₹500 balance.
        assertNull(CheckoutFlow.pay(payment, wallet = true))
        assertTrue(TestHost.toast()!!.startsWith("Insufficient wallet balance"))
        assertEquals("Confirm & Pay", TestHost.text(payment, R.id.btnPayNow))
        assertEquals(2, CartManager.getTotalQty(TestHost.context))
        assertEquals(500.0, CheckoutFlow.walletBalance()!!, 0.001)
    }
}
