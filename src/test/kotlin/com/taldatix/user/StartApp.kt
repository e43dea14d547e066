package com.taldatix.user

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import com.taldatix.user.ui.FetchLocationActivity
import com.taldatix.user.ui.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        TestHost.setLocation(System.getProperty("start.lat", "28.6139").toDouble(), System.getProperty("start.lng", "77.2090").toDouble())
        var screen: android.app.Activity = TestHost.launch(FetchLocationActivity::class.java)
        show(screen)
        TestHost.answerLocationPermission(screen, PackageManager.PERMISSION_GRANTED)
        while (screen !is HomeActivity) {
            val from = screen
            TestHost.waitFor { TestHost.nextClass(from) != null }
            screen = TestHost.next(from)
            if (screen !is HomeActivity) show(screen)
        }
        TestHost.waitFor {
            screen.findViewById<android.view.View>(R.id.rvOtherHighlightGroups).visibility == android.view.View.VISIBLE &&
                screen.findViewById<android.view.View>(R.id.cardRentPreview).visibility == android.view.View.VISIBLE
        }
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
