/*
 * Opens the notifications list from Home as a logged-in user and checks its rows and its search
 * filter. The helpers lay out the RecyclerView by hand and read each row's title, so every check
 * compares titles in adapter order. The filter is read straight after setText with no wait, so
 * these tests expect it to apply at once. The empty view must show only when the filter leaves no
 * rows.
 */
package com.taldatix.user

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.ui.NotificationsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: the user's notifications, filtered as the user types. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Before
    fun setUp() = TestHost.reset()

    private fun titles(screen: Activity): List<String> {
        val rv = screen.findViewById<RecyclerView>(R.id.rvNotifications)
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. Rows past the 8000 height bound would
        // stay unbound and make the !! fail.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.adapter!!.itemCount).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvNotifTitle).text.toString()
        }
    }

    private fun type(screen: Activity, text: String): List<String> {
        screen.findViewById<EditText>(R.id.edtSearch).setText(text)
        return titles(screen)
    }

    private fun open(): Activity {
        val home = TestHost.login()
        TestHost.click(home, R.id.btnNotifications)
        val screen = TestHost.next(home)
        assertTrue(screen is NotificationsActivity)
        // The list loads from the backend, so open waits for at least one row before returning the
        // screen.
        TestHost.waitFor { screen.findViewById<RecyclerView>(R.id.rvNotifications).adapter!!.itemCount > 0 }
        return screen
    }

    @Test
    fun notificationsListTheUsersOwnAndFilterAsYouType() {
        val screen = open()
        assertEquals(listOf("Estimate received", "Winter offer", "Booking cancelled", "Booking completed", "Booking placed"), titles(screen))
        assertEquals(listOf("Estimate received", "Booking cancelled", "Booking completed", "Booking placed"), type(screen, "booking"))
    }

    @Test
    fun theFilterMatchesTitleOrMessageIgnoringCaseAndSpaces() {
        val screen = open()
        val empty = screen.findViewById<View>(R.id.tvEmpty)
        // "TDX00003" is only in a message; "  WINTER " only in a title.
        assertEquals(listOf("Estimate received"), type(screen, "tdx00003"))
        assertEquals(listOf("Winter offer"), type(screen, "  WINTER "))
        assertEquals(View.GONE, empty.visibility)
        // No notification title or message contains "refund", so the list empties and tvEmpty
        // becomes visible.
        assertEquals(emptyList<String>(), type(screen, "refund"))
        assertEquals(View.VISIBLE, empty.visibility)
        // A blank query counts as no filter: all five rows come back and the empty view hides
        // again.
        assertEquals(5, type(screen, " ").size)
        assertEquals(View.GONE, empty.visibility)
    }
}
