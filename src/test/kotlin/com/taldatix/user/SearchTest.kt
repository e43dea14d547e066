/*
 * Drives SearchActivity under Robolectric against the backend that TestHost starts. Each test
 * first saves zone 1 and waits for the 16 rows shown with an empty box. Typed text then stays
 * unsearched until it has rested 350 ms. After that, the list is replaced by matching categories,
 * sub-categories, services and rent items, with the services coming from a call to
 * search_services.php. The helpers read each row as "title (type)", type and wait for that call's
 * answer, and tap a row to capture the intent it starts.
 */
package com.taldatix.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.taldatix.user.cart.CartManager
import com.taldatix.user.network.ServiceDto
import com.taldatix.user.ui.RentActivity
import com.taldatix.user.ui.SearchActivity
import com.taldatix.user.ui.ServiceListActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J6: search over categories, sub-categories, services and rent items. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * Runs before every test, so unanswered calls and backend changes from the previous test
     * cannot reach this one.
     */
    @Before
    fun setUp() = TestHost.reset()

    private fun openSearch(): SearchActivity {
        // The zone is written before launch so that it is already in taldatix_prefs when the
        // activity is created inside TestHost.launch.
        TestHost.prefs().edit().putInt("zone_id", 1).apply()
        val search = TestHost.launch(SearchActivity::class.java)
        // 16 is the row count for an empty box; later tests compare against the same number to
        // show that the list is back to that state.
        TestHost.waitFor { shown(search).size == 16 }
        return search
    }

    /** Each row as "title (type)". */
    private fun shown(search: Activity) = TestHost.rows(search.findViewById<RecyclerView>(R.id.rvSearchResults))
        .map { TestHost.visibleTexts(it).let { (title, type) -> "$title ($type)" } }

    /**
     * The answer may leave the screen unchanged (for example "zzz" after an empty result), so the
     * helper waits on the call itself rather than on what is visible.
     */
    private fun typeAndWait(search: Activity, text: String) {
        search.findViewById<EditText>(R.id.etSearchQuery).setText(text)
        // Moving the clock 350 ms lets the rest timer fire; the second test shows that 300 ms is
        // not enough.
        TestHost.advance(350)
        TestHost.waitForAnswer("search_services.php")
    }

    private fun tap(search: Activity, row: String): Intent {
        // The index from shown() picks the same row here, because both lists come from the same
        // layout pass; a label that is not shown gives indexOf -1, and the lookup throws.
        TestHost.rows(search.findViewById(R.id.rvSearchResults))[shown(search).indexOf(row)].performClick()
        // nextStartedActivity removes the intent it returns, so each tap reads only the intent it
        // caused.
        return shadowOf(search).nextStartedActivity
    }

    @Test
    fun searchShowsMatchesOpensThemTakesVoiceAndShowsTheCart() {
        // The item is put in the cart before the screen opens, so the cart bar must show from the
        // start: one item at 699.0 gives "₹699 • 1 items".
        CartManager.addItem(TestHost.context, ServiceDto(2, "Bathroom Deep Cleaning", null, 699.0, 90, null, null), 1)
        val search = openSearch()
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.layoutCartBar).visibility)
        assertEquals("₹699 • 1 items", TestHost.text(search, R.id.txtCartSummary))

        typeAndWait(search, "clean")
        // The last row has no "clean" in its title, so it was matched on other text of the
        // service.
        assertEquals(
            listOf("Cleaning (Category)", "Home Cleaning (Sub Category)", "Bathroom Cleaning (Sub Category)",
                "Bathroom Deep Cleaning (Service)", "Full Home Deep Cleaning (Service)", "Sofa Cleaning (Service)",
                "Water Tank Cleaning (Service)", "AC Service (Split) (Service)"),
            shown(search)
        )
        val list = tap(search, "Cleaning (Category)")
        assertEquals(ServiceListActivity::class.java.name, list.component!!.className)
        assertEquals(1, list.getIntExtra("category_id", 0))
        val sub = tap(search, "Bathroom Cleaning (Sub Category)")
        // A sub-category row passes both its parent category 1 and its own id 102.
        assertEquals(1 to 102, sub.getIntExtra("category_id", 0) to sub.getIntExtra("sub_category_id", 0))

        typeAndWait(search, "bed")
        assertEquals(RentActivity::class.java.name, tap(search, "Hospital Bed (Manual) (Rent)").component!!.className)

        // RECORD_AUDIO is granted before the tap, so the test expects the recognizer to start at
        // once.
        shadowOf(search.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestHost.click(search, R.id.imgVoiceMic)
        // This gives the intent that receiveResult needs to route the spoken result back to the
        // screen.
        val voice = shadowOf(search).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.action)
        shadowOf(search).receiveResult(
            voice.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("tap repair"))
        )
        // The spoken text goes into the box, so it is searched only after the same 350 ms rest.
        assertEquals("tap repair", TestHost.text(search, R.id.etSearchQuery))
        TestHost.advance(350)
        TestHost.waitFor { "Tap Repair (Service)" in shown(search) }
    }

    @Test
    fun preloadedListsFilterAsTypedAndTheServerIsAskedOnlyOnceTypingRests() {
        val search = openSearch()
        val box = search.findViewById<EditText>(R.id.etSearchQuery)

        // Typing quickly: nothing is searched until the text has rested for 350 ms.
        box.setText("r"); TestHost.advance(200)
        box.setText("re"); TestHost.advance(200)
        // Each change restarts the timer: 200, 200 and then 300 ms never give any single text 350
        // ms of rest.
        box.setText("repair"); TestHost.advance(300)
        // No progress indicator means no search has been sent yet.
        assertEquals(View.GONE, search.findViewById<View>(R.id.searchProgress).visibility)
        assertEquals(16, shown(search).size)
        // These 50 ms complete 350 ms since "repair", so exactly one search is sent.
        TestHost.advance(50)
        TestHost.waitForAnswer("search_services.php")
        assertEquals(
            listOf("Appliance Repair (Category)", "AC Repair (Sub Category)", "Tap Repair (Service)",
                "Switchboard Repair (Service)", "Washing Machine Repair (Service)", "AC Service (Split) (Service)",
                "AC Gas Refill (Service)"),
            shown(search)
        )

        // Upper-case input still finds "Wheelchair", and only the rent row matches.
        typeAndWait(search, "WHEEL")
        assertEquals(listOf("Wheelchair (Foldable) (Rent)"), shown(search))

        typeAndWait(search, "zzz")
        assertEquals(emptyList<String>(), shown(search))
        assertEquals("No results", TestHost.text(search, R.id.tvSearchEmpty))

        // If clearing the box sends no request, waitForAnswer finds no open call and returns at
        // once.
        typeAndWait(search, "")
        assertEquals(16, shown(search).size)
        assertEquals(View.GONE, search.findViewById<View>(R.id.tvSearchEmpty).visibility)
    }

    @Test
    fun anAnswerForAQueryNoLongerInTheBoxIsNotShown() {
        val search = openSearch()
        val box = search.findViewById<EditText>(R.id.etSearchQuery)
        // The search for "clean" is sent, and the box is cleared right after, before its answer can arrive.
        box.setText("clean")
        // Both tasks are due at 350 ms and run in the order they were posted: the debounced search
        // leaves first, and then the box is cleared before its answer is handled.
        Handler(Looper.getMainLooper()).postDelayed({ box.setText("") }, 350)
        TestHost.advance(350)
        TestHost.waitForAnswer("search_services.php")
        // Still 16 rows means the "clean" answer, which arrived after the clear, changed nothing.
        assertEquals(16, shown(search).size)
    }
}
