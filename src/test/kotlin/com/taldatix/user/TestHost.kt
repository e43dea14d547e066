package com.taldatix.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.taldatix.user.network.RetrofitClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The host's part in tests and in the start harness: the backend stand-in on 127.0.0.1 with the app pointed at it,
 * Retrofit's callbacks on the main thread as on a device, and the ways a user drives the screens.
 */
object TestHost {
    const val DEMO_MOBILE = "9876543210"

    val backend = BackendServer()
    private val baseUrl = backend.start()

    init {
        // Retrofit posts callbacks to the main looper only on Dalvik; the app reads its API address from this setting.
        System.setProperty("java.vm.name", "Dalvik")
        System.setProperty("taldatix.api.base_url", baseUrl)
    }

    /** A fresh backend state for each test. */
    fun reset() {
        // Answers to the calls of the test before must not reach this one: let them arrive, then drop them unrun.
        val end = System.currentTimeMillis() + 10_000
        while (appHttp.runningCallsCount() + appHttp.queuedCallsCount() > 0) {
            check(System.currentTimeMillis() < end) { "the test before left calls unanswered" }
            Thread.sleep(5)
        }
        Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
        backend.reset()
    }

    /** Runs [block] while the backend holds back its answers (it answers under this lock), so they all come after it. */
    fun <T> withAnswersHeld(block: () -> T): T =
        synchronized(BackendServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(backend)) { block() }

    val context: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = context.getSharedPreferences("taldatix_prefs", Context.MODE_PRIVATE)

    /** Runs the main looper until [done] holds, giving network callbacks time to arrive. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** The dispatcher of the HTTP client that Retrofit built for RetrofitClient.api. */
    private val appHttp: okhttp3.Dispatcher by lazy {
        val handler = java.lang.reflect.Proxy.getInvocationHandler(RetrofitClient.api)
        val retrofit = handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as retrofit2.Retrofit
        (retrofit.callFactory() as okhttp3.OkHttpClient).dispatcher
    }

    /**
     * For an answer that may change nothing on the screen: waits until the app's call to [endpoint], already sent, is
     * answered (OkHttp lets go of a call only after Retrofit has posted its callback) and the callback has run.
     */
    fun waitForAnswer(endpoint: String) {
        fun open() = (appHttp.runningCalls() + appHttp.queuedCalls()).any { it.request().url.encodedPath.endsWith(endpoint) }
        waitFor { !open() && run { shadowOf(Looper.getMainLooper()).idle(); !open() } }
    }

    /** Waits for a screen polling every 5 s to show [done], moving the clock in the poll's steps. */
    fun nextPoll(done: () -> Boolean) = waitFor { advance(5000); done() }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Creates, starts and resumes the activity; one that finishes in onCreate goes no further, as on a device. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(context, cls)): T {
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (controller.get().isFinishing) return controller.get()
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get()
    }

    /** Starts the activity that [from] asked for, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no activity was started" }
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun nextClass(from: Activity): String? = shadowOf(from).peekNextStartedActivity()?.component?.className

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The rows of a list after a layout pass at a phone's width, top to bottom (left to right). */
    fun rows(list: androidx.recyclerview.widget.RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The texts a user sees on the screen, top to bottom. */
    fun visibleTexts(root: View): List<String> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val own = (root as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val children = (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visibleTexts(g.getChildAt(it)) } }
        return listOfNotNull(own) + children.orEmpty()
    }

    /** The device's part: its last known location fix. */
    fun setLocation(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = 1 }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /** Taps Allow on the launcher and answers the permission dialog with [result]. */
    fun answerLocationPermission(screen: Activity, result: Int) {
        click(screen, R.id.btnAllowLocation)
        val request = shadowOf(screen).lastRequestedPermission
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(screen.application).grantPermissions(*request.requestedPermissions)
        }
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    /** Logs in through the OTP screen with the code from the SMS outbox; returns the activity that opens after. */
    fun login(mobile: String = DEMO_MOBILE): Activity {
        val login = launch(com.taldatix.user.ui.OtpLoginActivity::class.java)
        login.findViewById<TextView>(R.id.edtMobile).text = mobile
        click(login, R.id.btnSendOtp)
        waitForAnswer("request_otp.php")
        login.findViewById<TextView>(R.id.edtOtp).text = backend.lastOtp(mobile)
        click(login, R.id.btnVerifyOtp)
        waitFor { login.isFinishing }
        return next(login)
    }
}
