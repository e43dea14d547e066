/*
 * Tests of the cart, at three levels. The first checks CartManager's stored lines and totals
 * directly. The second checks CartActivity's rows, summary and plus/minus buttons. The third
 * follows a new user from the location screen, through OTP login and search, to a filled cart.
 * CartManager keeps its state behind a Context, so direct calls and the screens in a test see the
 * same lines, and reset() in setUp clears it. The on-screen summary subtracts 10% of the subtotal
 * and rounds to whole rupees, and the expected strings below follow that rule.
 */
package com.taldatix.user

import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.ui.AddressSlotActivity
import com.taldatix.user.ui.CartActivity
import com.taldatix.user.ui.FetchLocationActivity
import com.taldatix.user.ui.HomeActivity
import com.taldatix.user.ui.OtpLoginActivity
import com.taldatix.user.ui.ServiceDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J9: the cart, its quantities and totals; and a new user's way from launch to a filled cart. */
@RunWith(RobolectricTestRunner::class)
class CartTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Two services, with ids 2 and 7 and prices 699 and 199. Every cart total asserted in this
     * class is derived from these two prices.
     */
    private val bathroom = ServiceDto(2, "Bathroom Deep Cleaning", null, 699.0, 90, null, null)
    private val fan = ServiceDto(7, "Fan Installation", null, 199.0, 30, null, null)

    /**
     * Reads title, subtotal, savings and total in that order, matching the four-element lists the
     * tests compare against.
     */
    private fun summary(cart: CartActivity) =
        listOf(R.id.txtTitle, R.id.txtSubtotal, R.id.txtCartSavings, R.id.txtCartTotal).map { TestHost.text(cart, it) }

    @Test
    fun cartManagerAddsToALineAndDropsItAtZero() {
        val context = TestHost.context
        // Adding an id that is already in the cart raises that line's quantity instead of adding a
        // line. Bathroom 1 + 2 gives qty 3, and lines keep the order they were first added in, so
        // 2 comes before 7.
        CartManager.addItem(context, bathroom, 1)
        CartManager.addItem(context, fan, 2)
        CartManager.addItem(context, bathroom, 2)
        assertEquals(listOf(2 to 3, 7 to 2), CartManager.getItems(context).map { it.serviceId to it.qty })
        assertEquals(5, CartManager.getTotalQty(context))
        // 699 × 3 + 199 × 2 = 2097 + 398 = 2495. The total is a Double, so it is compared with a
        // 0.001 tolerance.
        assertEquals(699.0 * 3 + 199.0 * 2, CartManager.getTotalAmount(context), 0.001)

        CartManager.updateQty(context, 7, 4)
        assertEquals(4, CartManager.getQtyForService(context, 7))
        // A quantity of zero or below removes the line, so after both calls the item list is
        // empty.
        CartManager.updateQty(context, 7, 0)
        CartManager.updateQty(context, 2, -1)
        assertEquals(emptyList<Any>(), CartManager.getItems(context))
    }

    @Test
    fun cartShowsItemsAndTotalsFollowsPlusMinusAndProceedsWithTheAmount() {
        TestHost.login()
        CartManager.addItem(TestHost.context, bathroom, 1)
        CartManager.addItem(TestHost.context, fan, 2)
        val cart = TestHost.launch(CartActivity::class.java)
        val rows = TestHost.rows(cart.findViewById<RecyclerView>(R.id.rvCartItems))
        assertEquals(listOf("Bathroom Deep Cleaning", "₹699", "−", "1", "+"), TestHost.visibleTexts(rows[0]))
        // 699 + 2 × 199 = 1097 across 3 items. 10% of that is 109.7, shown as -₹110, and 1097 −
        // 109.7 = 987.3, shown as ₹987.
        assertEquals(listOf("Cart (3 items)", "₹1097", "-₹110", "₹987"), summary(cart))

        // Plus on the bathroom line doubles its price to 1398 and lifts the subtotal to 1796. The
        // saving is then 179.6, shown as ₹180, and the total 1616.4, shown as ₹1616. The badge
        // counts quantities, giving 4.
        rows[0].findViewById<View>(R.id.btnPlus).performClick()
        assertEquals("₹1398", rows[0].findViewById<TextView>(R.id.txtPrice).text.toString())
        assertEquals(listOf("Cart (4 items)", "₹1796", "-₹180", "₹1616"), summary(cart))
        assertEquals("4", TestHost.text(cart, R.id.txtCartBadge))

        TestHost.click(cart, R.id.btnProceedBooking)
        val checkout = shadowOf(cart).nextStartedActivity
        assertEquals(AddressSlotActivity::class.java.name, checkout.component!!.className)
        // The checkout intent carries the subtotal of 1796, not the discounted total.
        assertEquals(1796.0, checkout.getDoubleExtra("EXTRA_TOTAL_AMOUNT", 0.0), 0.001)

        // Minus at one removes the line; the last removal empties the cart.
        repeat(2) { rows[1].findViewById<View>(R.id.btnMinus).performClick() }
        // Fetching the rows again lays the list out after the fan line was removed, so the item
        // count below reflects that removal.
        TestHost.rows(cart.findViewById(R.id.rvCartItems))
        assertEquals(1, cart.findViewById<RecyclerView>(R.id.rvCartItems).adapter!!.itemCount)
        // Only the bathroom line remains, at qty 2: subtotal 1398, saving 139.8 shown as ₹140,
        // total 1258.2 shown as ₹1258.
        assertEquals(listOf("Cart (2 items)", "₹1398", "-₹140", "₹1258"), summary(cart))
        // Rows are looked up again before each click, because the first click drops qty from 2 to
        // 1 and the second removes the line.
        repeat(2) { TestHost.rows(cart.findViewById(R.id.rvCartItems))[0].findViewById<View>(R.id.btnMinus).performClick() }
        assertEquals(emptyList<Any>(), CartManager.getItems(cart))
        assertEquals(View.VISIBLE, cart.findViewById<View>(R.id.txtEmptyCart).visibility)
        assertEquals(View.GONE, cart.findViewById<View>(R.id.layoutSummary).visibility)
        // With no items, the title loses its item count.
        assertEquals("Cart", TestHost.text(cart, R.id.txtTitle))
    }

    @Test
    fun aNewUserGoesFromLaunchThroughLoginAndSearchToACartOfTwo() {
        // The device location is set before launch. Granting the permission lets the location
        // screen move on to home, and home counts as loaded once both the highlight groups and the
        // rent preview are visible.
        TestHost.setLocation(28.6139, 77.209)
        val launch = TestHost.launch(FetchLocationActivity::class.java)
        TestHost.answerLocationPermission(launch, PackageManager.PERMISSION_GRANTED)
        TestHost.waitFor { TestHost.nextClass(launch) != null }
        val home = TestHost.next(launch)
        TestHost.waitFor {
            home.findViewById<View>(R.id.rvOtherHighlightGroups).visibility == View.VISIBLE &&
                home.findViewById<View>(R.id.cardRentPreview).visibility == View.VISIBLE
        }
        val seen = TestHost.visibleTexts(home.window.decorView)
        assertTrue(seen.containsAll(listOf("Connaught Place", "Winter Deals", "Popular in Delhi NCR", "Hospital Bed (Manual)")))

        TestHost.click(home, R.id.navProfile)
        // next is applied twice, because the screen that Profile opens in turn starts the OTP
        // login.
        val login = TestHost.next(TestHost.next(home)) as OtpLoginActivity
        login.findViewById<EditText>(R.id.edtMobile).setText(TestHost.DEMO_MOBILE)
        TestHost.click(login, R.id.btnSendOtp)
        TestHost.waitForAnswer("request_otp.php")
        val code = TestHost.backend.lastOtp(TestHost.DEMO_MOBILE)!!
        // The wrong code only has to differ from the one issued. Choosing between two constants
        // guarantees that, which yields the "Invalid OTP" toast.
        login.findViewById<EditText>(R.id.edtOtp).setText(if (code == "111111") "222222" else "111111")
        TestHost.click(login, R.id.btnVerifyOtp)
        TestHost.waitFor { TestHost.toast() == "Invalid OTP" }
        login.findViewById<EditText>(R.id.edtOtp).setText(code)
        TestHost.click(login, R.id.btnVerifyOtp)
        // A correct code finishes the login screen, and the screen it then starts is the logged-in
        // home.
        TestHost.waitFor { login.isFinishing }
        val loggedIn = TestHost.next(login) as HomeActivity

        TestHost.click(loggedIn, R.id.edtSearch)
        val search = TestHost.next(loggedIn)
        search.findViewById<EditText>(R.id.etSearchQuery).setText("clean")
        TestHost.advance(350)
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResults)
        // Waits until at least one result row shows "Service". It then opens the first row
        // containing "Cleaning", which starts a screen listing services.
        TestHost.waitFor { TestHost.rows(results).any { "Service" in TestHost.visibleTexts(it) } }
        TestHost.rows(results).first { "Cleaning" in TestHost.visibleTexts(it) }.performClick()
        val list = TestHost.next(search)
        val services = list.findViewById<RecyclerView>(R.id.rvServices)
        TestHost.waitFor { TestHost.rows(services).isNotEmpty() }
        TestHost.rows(services).first { "Sofa Cleaning" in TestHost.visibleTexts(it) }.performClick()
        val details = TestHost.next(list) as ServiceDetailsActivity
        TestHost.waitFor { TestHost.text(details, R.id.txtServiceName) == "Sofa Cleaning" }
        // Add to cart puts one Sofa Cleaning in and plus raises it to 2. That gives 2 × 899 =
        // 1798, a saving of 179.8 shown as ₹180, and a total of 1618.2 shown as ₹1618.
        TestHost.click(details, R.id.btnAddToCart)
        TestHost.click(details, R.id.btnQtyPlus)

        TestHost.click(details, R.id.btnCart)
        val cart = TestHost.next(details) as CartActivity
        assertEquals(listOf("Cart (2 items)", "₹1798", "-₹180", "₹1618"), summary(cart))
    }
}
