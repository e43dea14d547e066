/*
 * Exercises the profile area for a logged-in user and the login guard for a logged-out one. Most
 * tests log in, open Profile from Home and click a menu row, then take the started screen with
 * TestHost.next. Each next call consumes one started activity, so the order of clicks and next
 * calls matters. Other tests launch screens directly, with or without a booking extra, to check
 * the rating rules, logout and the twelve screens that send a logged-out user to login.
 */
package com.taldatix.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.ui.AddressDetailsActivity
import com.taldatix.user.ui.AddressSlotActivity
import com.taldatix.user.ui.BookingStatusActivity
import com.taldatix.user.ui.BookingsActivity
import com.taldatix.user.ui.CartActivity
import com.taldatix.user.ui.HomeActivity
import com.taldatix.user.ui.ManageAddressesActivity
import com.taldatix.user.ui.MyRatingActivity
import com.taldatix.user.ui.OtpLoginActivity
import com.taldatix.user.ui.PaymentMethodActivity
import com.taldatix.user.ui.ProfileActivity
import com.taldatix.user.ui.RentBookingsActivity
import com.taldatix.user.ui.RentCheckoutActivity
import com.taldatix.user.ui.SettingsActivity
import com.taldatix.user.ui.SupportActivity
import com.taldatix.user.ui.WalletActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J19-J23: profile and its menu, wallet, rating, addresses, support and settings; logout and the login guard. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Logs in, opens Profile from Home, and fails the test if another screen opened instead.
     */
    private fun profile(): Activity {
        val home = TestHost.login()
        TestHost.click(home, R.id.navProfile)
        return TestHost.next(home).also { assertTrue(it is ProfileActivity) }
    }

    private fun openRow(profile: Activity, row: Int): Activity {
        TestHost.click(profile, row)
        return TestHost.next(profile)
    }

    @Test
    fun profileMenuRowsOpenTheirScreens() {
        val profile = profile()
        assertEquals("User ID: 1", TestHost.text(profile, R.id.tvProfileUser))
        // mapOf keeps insertion order, so rows.keys lines up with the expected list of labels
        // below.
        val rows = mapOf(R.id.menuMyBooking to BookingsActivity::class.java, R.id.menuWallet to WalletActivity::class.java,
            R.id.menuMyRating to MyRatingActivity::class.java, R.id.menuManageAddresses to ManageAddressesActivity::class.java,
            R.id.menuSupport to SupportActivity::class.java, R.id.menuSettings to SettingsActivity::class.java)
        rows.forEach { (row, screen) ->
            TestHost.click(profile, row)
            assertEquals(screen.name, TestHost.nextClass(profile))
            // Taking the started screen clears it, so the next row's nextClass check sees only its
            // own screen.
            TestHost.next(profile)
        }
        // Uses the first visible text inside each row view as that row's label.
        assertEquals(listOf("My booking", "Wallet", "My rating", "Manage addresses", "Support", "Settings"),
            rows.keys.map { TestHost.visibleTexts(profile.findViewById(it)).first() })
    }

    @Test
    fun walletShowsTheBalance() {
        val wallet = openRow(profile(), R.id.menuWallet)
        // The balance loads after the screen opens, and the message view must stay hidden once it
        // has loaded.
        TestHost.waitFor { TestHost.text(wallet, R.id.tvWalletBalance) == "₹500.00" }
        assertEquals(View.GONE, wallet.findViewById<View>(R.id.tvWalletMessage).visibility)
    }

    @Test
    fun ratingACompletedBookingNeedsStarsAndABooking() {
        TestHost.login()
        // The same intent with booking 1 is reused for the second attempt, so both attempts rate
        // the same booking.
        val intent = Intent(TestHost.context, MyRatingActivity::class.java).putExtra(MyRatingActivity.EXTRA_BOOKING_ID, 1)
        val rating = TestHost.launch(MyRatingActivity::class.java, intent)
        TestHost.click(rating, R.id.btnSubmitRating)
        // With no stars set the screen refuses on the device, so the toast is read without
        // waiting.
        assertEquals("Please select rating", TestHost.toast())

        rating.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        TestHost.click(rating, R.id.btnSubmitRating)
        TestHost.waitFor { rating.isFinishing }
        assertEquals("Thank you for rating", TestHost.toast())
        assertTrue(TestHost.next(rating) is HomeActivity)

        // The server kept the first rating, so a second one is refused with its message.
        val again = TestHost.launch(MyRatingActivity::class.java, intent)
        again.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        TestHost.click(again, R.id.btnSubmitRating)
        TestHost.waitFor { TestHost.toast() == "You have already rated this booking" }
        // After the server's refusal the submit button is enabled again, so the user can retry.
        assertTrue(again.findViewById<View>(R.id.btnSubmitRating).isEnabled)

        // From the profile menu no booking is given.
        val fromMenu = TestHost.launch(MyRatingActivity::class.java)
        fromMenu.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        TestHost.click(fromMenu, R.id.btnSubmitRating)
        // Without EXTRA_BOOKING_ID the screen refuses before any request, so the toast is there at
        // once.
        assertEquals("Booking not found", TestHost.toast())
    }

    @Test
    fun manageAddressesPreselectsTheDefault() {
        val screen = openRow(profile(), R.id.menuManageAddresses)
        val rv = screen.findViewById<RecyclerView>(R.id.rvAddresses)
        // Two saved addresses are expected; the wait covers their load from the backend.
        TestHost.waitFor { rv.adapter!!.itemCount == 2 }
        fun checked(): List<Boolean> {
            // Lays out the list so each row's view holder exists before its radio button is read.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            rv.layout(0, 0, 1080, rv.measuredHeight)
            return (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<RadioButton>(R.id.rbSelect).isChecked }
        }
        assertEquals(listOf(true, false), checked())
        assertEquals("Home", TestHost.visibleTexts(rv.findViewHolderForAdapterPosition(0)!!.itemView)[0])
        // Selecting the second row must move the single check rather than add a second one.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf(false, true), checked())
    }

    @Test
    fun supportAndSettingsOpenFromProfile() {
        val profile = profile()
        val support = openRow(profile, R.id.menuSupport)
        assertEquals("Support", TestHost.text(support, R.id.tvTitle))
        val settings = openRow(profile, R.id.menuSettings)
        assertEquals("Settings", TestHost.text(settings, R.id.tvTitle))
        TestHost.click(settings, R.id.btnBack)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun logoutEndsTheSessionAndTheCartAsksForLoginAgain() {
        val profile = profile()
        TestHost.click(profile, R.id.btnLogout)
        assertTrue(profile.isFinishing)
        assertTrue(TestHost.next(profile) is OtpLoginActivity)
        // Logout must clear the token and remove the user_id entry itself, which the contains
        // check verifies.
        assertNull(TestHost.prefs().getString("auth_token", null))
        assertFalse(TestHost.prefs().contains("user_id"))

        val home = TestHost.launch(HomeActivity::class.java)
        TestHost.click(home, R.id.btnCart)
        val cart = TestHost.next(home)
        // The cart's guard finishes CartActivity as soon as it starts and starts login instead.
        assertTrue(cart is CartActivity && cart.isFinishing)
        assertEquals(OtpLoginActivity::class.java.name, TestHost.nextClass(cart))
    }

    @Test
    fun loggedOutUsersAreSentToLoginFromGuardedScreens() {
        listOf(BookingsActivity::class.java, RentBookingsActivity::class.java, RentCheckoutActivity::class.java,
            AddressSlotActivity::class.java, AddressDetailsActivity::class.java, PaymentMethodActivity::class.java,
            BookingStatusActivity::class.java, CartActivity::class.java, ProfileActivity::class.java,
            WalletActivity::class.java, MyRatingActivity::class.java, ManageAddressesActivity::class.java).forEach {
            val screen = TestHost.launch(it)
            // The class name is the assertion message, so a failure names the screen that did not
            // send the user to login.
            assertTrue(it.simpleName, screen.isFinishing)
            assertEquals(it.simpleName, OtpLoginActivity::class.java.name, TestHost.nextClass(screen))
        }
    }
}
