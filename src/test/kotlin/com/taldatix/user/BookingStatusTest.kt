/*
 * Robolectric tests for the booking status screen, run against TestHost's answers. They cover a
 * booking opened by id or by code, its partner and start OTP, and accepting or rejecting an
 * estimate from its bottom sheet. They also cover refusals after the estimate was accepted
 * elsewhere, a status answer that arrives after the screen closed, and the rating prompt and
 * invoice download of a completed booking. The open helper returns only after the first status
 * answer has been applied, and estimateSheet opens the estimate sheet of booking 3.
 */
package com.taldatix.user

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.taldatix.user.network.AcceptEstimateRequest
import com.taldatix.user.network.RetrofitClient
import com.taldatix.user.ui.BookingStatusActivity
import com.taldatix.user.ui.MyRatingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J14: a booking's polled status, partner and OTP, estimate accept/reject, rating prompt, invoice. */
@RunWith(RobolectricTestRunner::class)
class BookingStatusTest {

    @Before
    fun setUp() = TestHost.reset()

    private fun open(extra: String, value: Any): Activity {
        val intent = Intent(TestHost.context, BookingStatusActivity::class.java)
        // An Int value goes in as an int extra and any other value is cast to String, so a value
        // of another type fails with ClassCastException.
        if (value is Int) intent.putExtra(extra, value) else intent.putExtra(extra, value as String)
        return TestHost.launch(BookingStatusActivity::class.java, intent).also { screen ->
            // Only the status answer writes "Work: ..." into the (at first empty) work line.
            TestHost.waitFor { TestHost.text(screen, R.id.tvWorkDetails).startsWith("Work:") }
        }
    }

    /** The estimate sheet of booking 3 (an estimate "sent"), opened from its card. */
    private fun estimateSheet(screen: Activity): BottomSheetDialog {
        // The card's amount is checked before the sheet opens, so every caller starts from the
        // same estimate.
        assertEquals("Estimate received: ₹570.0", TestHost.text(screen, R.id.tvEstimateAmount))
        TestHost.click(screen, R.id.btnViewEstimate)
        TestHost.waitFor { ShadowDialog.getLatestDialog() is BottomSheetDialog }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    @Test
    fun bookingOpenedByCodeShowsItsPartnerAndStartOtp() {
        TestHost.login()
        // Opened by booking code rather than id, the screen still shows the partner card and the
        // OTP box with its start code.
        val screen = open(BookingStatusActivity.EXTRA_BOOKING_CODE, "TDX00004")
        assertEquals("OTP Required", TestHost.text(screen, R.id.tvStatusBadge))
        assertEquals("Partner: Imran Khan", TestHost.text(screen, R.id.tvPartner))
        assertTrue(screen.findViewById<View>(R.id.cardPartner).isShown)
        assertTrue(screen.findViewById<View>(R.id.layoutOtpBox).isShown)
        assertEquals("4821", TestHost.text(screen, R.id.tvOtpValue))
        assertEquals("Work: Full Home Deep Cleaning", TestHost.text(screen, R.id.tvWorkDetails))
    }

    @Test
    fun acceptingTheEstimateTurnsItAccepted() {
        TestHost.login()
        val screen = open(BookingStatusActivity.EXTRA_BOOKING_ID, 3)
        val sheet = estimateSheet(screen)
        // The sheet's total matches the 570.0 shown on the card.
        assertEquals("570.0", (sheet.findViewById<android.widget.TextView>(R.id.tvEstimateTotal))!!.text.toString())
        sheet.findViewById<View>(R.id.btnAccept)!!.performClick()

        // The accepted state is expected only on a later poll, not right after the tap, and
        // afterwards the button keeps its label and the OTP box stays visible.
        TestHost.nextPoll { TestHost.text(screen, R.id.tvEstimateStatus) == "Status: Accepted" }
        assertEquals("View estimate", TestHost.text(screen, R.id.btnViewEstimate))
        assertEquals("OTP Required", TestHost.text(screen, R.id.tvStatusBadge))
        assertTrue(screen.findViewById<View>(R.id.layoutOtpBox).isShown)
    }

    @Test
    fun aRefusedAcceptOrRejectIsShown() {
        TestHost.login()
        val screen = open(BookingStatusActivity.EXTRA_BOOKING_ID, 3)
        val sheet = estimateSheet(screen)
        // The estimate is accepted elsewhere while the sheet is open; its buttons are then tapped in turn.
        RetrofitClient.api.acceptEstimate(1, AcceptEstimateRequest(booking_id = 3)).execute()
        val shown = ShadowToast.shownToastCount()
        // Checks the latest toast and that exactly n toasts were shown since shown was taken; with
        // shown at 2, refusal(1) expects 3 toasts in all.
        fun refusal(n: Int) = assertEquals("This estimate is already accepted" to shown + n, TestHost.toast() to ShadowToast.shownToastCount())

        sheet.findViewById<View>(R.id.btnAccept)!!.performClick()
        TestHost.waitForAnswer("user_accept_estimate.php")
        refusal(1)

        // The first reject picks reason 0 from the list; the second picks reason 3, which asks for
        // typed text in another dialog.
        sheet.findViewById<View>(R.id.btnReject)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        TestHost.waitForAnswer("user_reject_estimate.php")
        refusal(2)

        sheet.findViewById<View>(R.id.btnReject)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        // advance(0) runs before the latest dialog is read, so the follow-up text dialog is the
        // one fetched.
        TestHost.advance(0)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        CheckoutFlow.dialogInput(ask).setText("Will buy the part myself")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.waitForAnswer("user_reject_estimate.php")
        refusal(3)
    }

    @Test
    fun aStatusAnswerArrivingAfterTheScreenClosedIsDropped() {
        TestHost.login()
        val intent = Intent(TestHost.context, BookingStatusActivity::class.java).putExtra(BookingStatusActivity.EXTRA_BOOKING_ID, 3)
        // The first status answer, with the partner's photo, comes after the screen is closed.
        val controller = TestHost.withAnswersHeld {
            Robolectric.buildActivity(BookingStatusActivity::class.java, intent).setup().apply { pause().stop().destroy() }
        }
        TestHost.waitForAnswer("booking_status.php")
        // The work line stays empty, showing that the late answer was not applied to the closed
        // screen.
        assertEquals("", TestHost.text(controller.get(), R.id.tvWorkDetails))
    }

    @Test
    fun rejectingWithOtherSendsTheTypedReason() {
        TestHost.login()
        val screen = open(BookingStatusActivity.EXTRA_BOOKING_ID, 3)
        estimateSheet(screen).findViewById<View>(R.id.btnReject)!!.performClick()
        val reasons = ShadowDialog.getLatestDialog() as AlertDialog
        reasons.listView.performItemClick(null, 3, 3)
        TestHost.advance(0)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Reason 3 must open a new dialog rather than reuse the reasons list.
        assertTrue(ask !== reasons)
        CheckoutFlow.dialogInput(ask).setText("Will buy the part myself")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        TestHost.nextPoll { TestHost.text(screen, R.id.tvStatusBadge) == "Cancelled" }
        // The server's booking, fetched directly, stores the typed text after a fixed prefix as
        // its cancel_reason.
        val booking = RetrofitClient.api.getBookingStatus(1, 3, null).execute().body()!!.booking!!
        assertEquals("Estimate rejected: Will buy the part myself", booking.cancel_reason)
    }

    @Test
    fun completedBookingAsksForARatingOnceAndRequestsItsInvoice() {
        TestHost.login()
        val screen = open(BookingStatusActivity.EXTRA_BOOKING_ID, 1)
        // Opening a completed booking starts the rating screen on its own, with the booking id as
        // an extra.
        TestHost.waitFor { TestHost.nextClass(screen) != null }
        val prompt = shadowOf(screen).nextStartedActivity
        assertEquals(MyRatingActivity::class.java.name, prompt.component!!.className)
        assertEquals(1, prompt.getIntExtra("EXTRA_BOOKING_ID", 0))
        assertEquals("Payable amount: ₹1247.3", TestHost.text(screen, R.id.tvPayableAmount))
        // The completed booking's estimate summary names its work, and the next poll keeps it.
        TestHost.waitFor { TestHost.text(screen, R.id.tvWorkDetails) == "Work: Fan capacitor 2.5 uF" }
        // The clock is moved 5000 ms and another status answer is awaited, so the work line is
        // checked against a later response.
        TestHost.advance(5000)
        TestHost.waitForAnswer("booking_status.php")
        assertEquals("Work: Fan capacitor 2.5 uF", TestHost.text(screen, R.id.tvWorkDetails))

        TestHost.click(screen, R.id.btnDownloadInvoice)
        assertEquals("Downloading invoice...", TestHost.toast())
        val downloads = shadowOf(TestHost.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        val uri = shadowOf(downloads.getRequest(0)).uri.toString()
        // The invoice goes through DownloadManager as a single request whose URL carries the user
        // and booking ids.
        assertTrue(uri, uri.endsWith("invoice_pdf.php?user_id=1&booking_id=1"))

        val again = open(BookingStatusActivity.EXTRA_BOOKING_ID, 1)
        TestHost.advance(0)
        // A second screen for the same booking starts no activity, so the rating prompt appears
        // only once.
        assertNull(TestHost.nextClass(again))
    }
}
