/*
 * Drives the launcher screen under Robolectric through both answers to the location permission and
 * checks where each path lands. Each test starts from TestHost.reset(), launches
 * FetchLocationActivity, answers the permission prompt, then polls until the screen has started
 * another activity. The saved zone is read back through the "zone_id" preference with 0 as the
 * default, so these tests treat a missing entry and a stored 0 alike as no zone saved.
 */
package com.taldatix.user

import android.content.pm.PackageManager
import com.taldatix.user.ui.FetchLocationActivity
import com.taldatix.user.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the launcher asks for location, finds the zone and opens Home. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestHost.reset()

    @Test
    fun deniedLocationStillOpensHome() {
        val screen = TestHost.launch(FetchLocationActivity::class.java)
        assertEquals("Enable location", TestHost.text(screen, R.id.txtTitle))

        TestHost.answerLocationPermission(screen, PackageManager.PERMISSION_DENIED)

        // The permission answer leads to work that finishes later, so the test polls for the
        // started activity instead of reading it at once.
        TestHost.waitFor { TestHost.nextClass(screen) != null }
        assertEquals(HomeActivity::class.java.name, TestHost.nextClass(screen))
        assertEquals(0, TestHost.prefs().getInt("zone_id", 0))
    }

    @Test
    fun grantedLocationSavesTheZoneAndOpensHome() {
        // Set before launch so the location lookup that the grant triggers gets this point, which
        // the backend places in zone 1, named Connaught Place.
        TestHost.setLocation(28.61, 77.21)
        val screen = TestHost.launch(FetchLocationActivity::class.java)

        TestHost.answerLocationPermission(screen, PackageManager.PERMISSION_GRANTED)

        TestHost.waitFor { TestHost.nextClass(screen) != null }
        assertEquals(1, TestHost.prefs().getInt("zone_id", 0))
        val home = TestHost.next(screen)
        assertEquals("Connaught Place", TestHost.text(home, R.id.txtLocationName))
    }

    @Test
    fun aPointInNoZoneOpensAWorkingHomeWithNoZoneSaved() {
        TestHost.setLocation(19.07, 72.87)
        val screen = TestHost.launch(FetchLocationActivity::class.java)

        TestHost.answerLocationPermission(screen, PackageManager.PERMISSION_GRANTED)

        TestHost.waitFor { TestHost.nextClass(screen) != null }
        assertEquals(0, TestHost.prefs().getInt("zone_id", 0))
        val home = TestHost.next(screen)
        assertEquals("Select location", TestHost.text(home, R.id.txtLocationName))
        // Home still shows its highlight groups with no zone saved, so a missing zone does not
        // leave the screen empty.
        TestHost.waitFor { home.findViewById<android.view.View>(R.id.rvOtherHighlightGroups).visibility == android.view.View.VISIBLE }
    }
}
