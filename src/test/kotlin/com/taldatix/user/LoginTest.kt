/*
 * Covers OTP login end to end: reaching login from Profile, requesting a code, reading it back
 * from the fake backend in place of an SMS, verifying it and checking what the session stores. The
 * second test walks the client-side checks on mobile and OTP length, then sends a wrong code that
 * the server refuses. Both tests use TestHost.waitForAnswer to let the request_otp.php call finish
 * before a code is read or entered.
 */
package com.taldatix.user

import android.widget.EditText
import com.google.firebase.messaging.FirebaseMessaging
import com.taldatix.user.ui.HomeActivity
import com.taldatix.user.ui.OtpLoginActivity
import com.taldatix.user.ui.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J5: logging in with the OTP the SMS brings. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Fills the mobile field and fills the OTP field only when otp is given; a null otp leaves
     * whatever is already typed there.
     */
    private fun type(login: OtpLoginActivity, mobile: String, otp: String? = null) {
        login.findViewById<EditText>(R.id.edtMobile).setText(mobile)
        if (otp != null) login.findViewById<EditText>(R.id.edtOtp).setText(otp)
    }

    @Test
    fun profileSendsANewUserToLoginAndTheOtpFromTheSmsLogsIn() {
        val home = TestHost.launch(HomeActivity::class.java)
        TestHost.click(home, R.id.navProfile)
        val profile = TestHost.next(home)
        // A new user has no session, so Profile finishes itself at once and hands off to login.
        assertEquals(true, profile.isFinishing)
        val login = TestHost.next(profile) as OtpLoginActivity

        type(login, TestHost.DEMO_MOBILE)
        TestHost.click(login, R.id.btnSendOtp)
        TestHost.waitForAnswer("request_otp.php")
        // The code comes from the backend's record for this number, which exists only after
        // request_otp.php has answered.
        type(login, TestHost.DEMO_MOBILE, TestHost.backend.lastOtp(TestHost.DEMO_MOBILE))
        TestHost.click(login, R.id.btnVerifyOtp)
        TestHost.waitFor { login.isFinishing }

        assertEquals(HomeActivity::class.java.name, TestHost.nextClass(login))
        assertEquals(1, TestHost.prefs().getInt("user_id", 0))
        assertEquals(TestHost.DEMO_MOBILE, TestHost.prefs().getString("user_mobile", null))
        assertEquals(false, TestHost.prefs().getString("auth_token", null).isNullOrBlank())
        val token = FirebaseMessaging.getInstance().token.result
        // The FCM token is sent after login completes, so the test polls until the backend holds
        // the same token the device reports.
        TestHost.waitFor { TestHost.backend.fcmToken(TestHost.DEMO_MOBILE) == token }

        // Logged in, Profile now opens instead of sending the user to login.
        assertFalse(TestHost.launch(ProfileActivity::class.java).isFinishing)
    }

    @Test
    fun wrongLengthsShowFieldErrorsAndAWrongOtpTheServersMessage() {
        val login = TestHost.launch(OtpLoginActivity::class.java)
        val mobile = login.findViewById<EditText>(R.id.edtMobile)
        val otp = login.findViewById<EditText>(R.id.edtOtp)

        type(login, "98765")
        TestHost.click(login, R.id.btnSendOtp)
        assertEquals("Valid mobile required", mobile.error?.toString())
        TestHost.click(login, R.id.btnVerifyOtp)
        assertEquals("Valid mobile required", mobile.error?.toString())
        // Both clicks were refused on the five-digit number, so the backend's outbox is still
        // empty.
        assertEquals(emptyList<String>(), TestHost.backend.outbox)

        type(login, TestHost.DEMO_MOBILE)
        TestHost.click(login, R.id.btnSendOtp)
        TestHost.waitForAnswer("request_otp.php")
        type(login, TestHost.DEMO_MOBILE, "123")
        TestHost.click(login, R.id.btnVerifyOtp)
        assertEquals("6 digit OTP required", otp.error?.toString())

        // Picks a six-digit code that differs from the real one whatever it is, so the server must
        // answer Invalid OTP.
        val wrong = if (TestHost.backend.lastOtp(TestHost.DEMO_MOBILE) == "111111") "222222" else "111111"
        type(login, TestHost.DEMO_MOBILE, wrong)
        TestHost.click(login, R.id.btnVerifyOtp)
        TestHost.waitFor { TestHost.toast() == "Invalid OTP" }
        assertFalse(login.isFinishing)
        assertNull(TestHost.prefs().getString("auth_token", null))
    }
}
