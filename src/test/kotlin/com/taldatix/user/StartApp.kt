package com.taldatix.user

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import com.taldatix.user.ui.FetchLocationActivity
import com.taldatix.user.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app from its launcher as a user would, under Robolectric as the device, against the backend stand-in:
 * taps Allow, grants location (a fix inside a seeded zone), follows the screens to Home, prints what each shows and
 * saves Home's screenshot to target/home.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        TestHost.reset()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = System.getProperty("start.lat", "28.6139").toDouble()
            longitude = System.getProperty("start.lng", "77.2090").toDouble()
            time = System.currentTimeMillis()
        }
        val locationManager = TestHost.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        var screen: android.app.Activity = TestHost.launch(FetchLocationActivity::class.java)
        show(screen)
        TestHost.click(screen, R.id.btnAllowLocation)
        val request = shadowOf(screen).lastRequestedPermission
        val granted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(TestHost.context as android.app.Application).grantPermissions(*granted)
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        while (screen !is HomeActivity) {
            val from = screen
            TestHost.waitFor { TestHost.nextClass(from) != null }
            screen = TestHost.next(from)
            if (screen !is HomeActivity) show(screen)
        }
        TestHost.waitFor { screen.findViewById<android.view.View>(R.id.rvOtherHighlightGroups).visibility == android.view.View.VISIBLE }
        TestHost.advance(500)
        show(screen)

        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/home.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }

    private fun show(screen: android.app.Activity) {
        println("== ${screen.javaClass.simpleName}")
        TestHost.visibleTexts(screen.window.decorView).forEach { println("   $it") }
    }
}
