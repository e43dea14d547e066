package com.taldatix.user

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.taldatix.user.ui.FetchLocationActivity
import com.taldatix.user.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the launcher asks for location, finds the zone and opens Home. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestHost.reset()

    private fun answerPermission(screen: FetchLocationActivity, result: Int) {
        TestHost.click(screen, R.id.btnAllowLocation)
        val request = shadowOf(screen).lastRequestedPermission
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(TestHost.context as android.app.Application).grantPermissions(*request.requestedPermissions)
        }
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    @Test
    fun deniedLocationStillOpensHome() {
        val screen = TestHost.launch(FetchLocationActivity::class.java)
        assertEquals("Enable location", TestHost.text(screen, R.id.txtTitle))

        answerPermission(screen, PackageManager.PERMISSION_DENIED)

        TestHost.waitFor { TestHost.nextClass(screen) != null }
        assertEquals(HomeActivity::class.java.name, TestHost.nextClass(screen))
        assertEquals(0, TestHost.prefs().getInt("zone_id", 0))
    }

    @Test
    fun grantedLocationSavesTheZoneAndOpensHome() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 28.61; longitude = 77.21; time = 1 }
        val manager = TestHost.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val screen = TestHost.launch(FetchLocationActivity::class.java)

        answerPermission(screen, PackageManager.PERMISSION_GRANTED)

        TestHost.waitFor { TestHost.nextClass(screen) != null }
        assertEquals(1, TestHost.prefs().getInt("zone_id", 0))
        val home = TestHost.next(screen)
        assertEquals("Connaught Place", TestHost.text(home, R.id.txtLocationName))
    }

    @Test
    fun aPointInNoZoneOpensAWorkingHomeWithNoZoneSaved() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 19.07; longitude = 72.87; time = 1 }
        val manager = TestHost.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val screen = TestHost.launch(FetchLocationActivity::class.java)

        answerPermission(screen, PackageManager.PERMISSION_GRANTED)

        TestHost.waitFor { TestHost.nextClass(screen) != null }
        assertEquals(0, TestHost.prefs().getInt("zone_id", 0))
        val home = TestHost.next(screen)
        assertEquals("Select location", TestHost.text(home, R.id.txtLocationName))
        TestHost.waitFor { home.findViewById<android.view.View>(R.id.rvOtherHighlightGroups).visibility == android.view.View.VISIBLE }
    }
}
