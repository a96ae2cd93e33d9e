/*
 * Robolectric tests for signing in: auto sign-in with a stored session, password sign-in with
 * field errors, two-step codes entered by hand or through the OTP listener with resend by phone,
 * and password reset by a sent code. Before each test the backend is started and permissions are
 * marked granted. Codes the backend sends are read from the backend.outbox queue. Each entry
 * begins with the channel and recipient, holds the two-step id between colons, and ends with the
 * code after the last colon, as lastCode and the startsWith checks rely on.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.RadioButton
import net.torsalor.ghreport.interfaces.OTPListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs by name: the password reset (last) changes the password of the user without phone. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend.Backend.start()
        // Marking permissions as granted keeps the login screen from asking for them, so it goes
        // straight to its own logic.
        prefs().edit().putBoolean("GOT_PERMISSIONS", true).commit()
    }

    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Waits for a started activity instead of reading it at once, because some starts follow a
     * backend reply. It then consumes that intent and checks its target.
     */
    private fun next(activity: Activity, cls: Class<*>): Intent {
        idleMainUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    private fun Activity.field(id: Int) = findViewById<EditText>(id)

    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    private fun submitLogin(login: Activity, email: String, password: String) {
        login.field(R.id.email).setText(email)
        login.field(R.id.password).setText(password)
        login.click(R.id.login_button)
    }

    /**
     * last picks the newest code, and matching :id: keeps only entries for that two-step id.
     */
    private fun lastCode(twoStepId: Int) = backendQueue("backend.outbox").last { it.contains(":$twoStepId:") }

    private fun twoStepScreen(email: String, password: String): LoginTwoStepActivity {
        val login = start(LoginActivity::class.java)
        submitLogin(login, email, password)
        // A correct password on a two-step account leads to the two-step screen, which is then
        // started with the very intent the login produced.
        return start(LoginTwoStepActivity::class.java, next(login, LoginTwoStepActivity::class.java))
    }

    @Test
    fun autoSignInGoesToTheMenuOrTheNamedScreen() {
        signIn()
        // With a token stored, the login screen leaves for the menu without any input.
        next(start(LoginActivity::class.java), MenuActivity::class.java)
        val redirect = Intent(app, LoginActivity::class.java)
            .putExtra("On_Login_Success_Redirect_To", NotificationActivity::class.java.name)
        // The redirect extra holds a class name, and login starts that screen instead of the menu.
        next(start(LoginActivity::class.java, redirect), NotificationActivity::class.java)
    }

    @Test
    fun signInStoresTheTokenAndOpensTheMenu() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.login_button)
        // An empty form is checked before any request, and the email field gets the required
        // error.
        assertEquals(login.getString(R.string.error_field_required), login.field(R.id.email).error)

        submitLogin(login, "staff@ghreport.example", "wrong-password")
        // The password error appears only after the backend rejects the login, hence the wait.
        idleMainUntil { login.field(R.id.password).error != null }
        assertEquals(login.getString(R.string.error_incorrect_password), login.field(R.id.password).error)
        assertNull(prefs().getString("TOKEN", null))

        submitLogin(login, "staff@ghreport.example", "secret1")
        val menu = next(login, MenuActivity::class.java)
        assertNotNull(prefs().getString("TOKEN", null))
        start(MenuActivity::class.java, menu)
        // Once loaded, the menu is expected to store this user's carrier id, 1, in CARRIER_ID.
        idleMainUntil { prefs().getInt("CARRIER_ID", 0) == 1 }
    }

    @Test
    fun twoStepCodeSignsInAndResendCountsDown() {
        val screen = twoStepScreen("twostep@ghreport.example", "secret2")
        val id = screen.intent.getIntExtra("TWO_STEP_ID", 0)
        // Three digits fail the six-digit check before any request is made.
        screen.field(R.id.codeView).setText("123")
        screen.click(R.id.verifyBtn)
        idleMainUntil { "Please Enter 6-Digits Code First!" in shownTexts(screen.window.decorView) }
        // otpReceived pads 42 to six digits, giving 000042, which is then submitted and rejected
        // as invalid.
        screen.otpReceived(42)
        assertEquals("000042", screen.field(R.id.codeView).text.toString())
        idleMainUntil { "Your entered Code was invalid/expired!." in shownTexts(screen.window.decorView) }

        screen.findViewById<RadioButton>(R.id.radioPhone).isChecked = true
        screen.click(R.id.sendBtn)
        // After a successful send, the resend option counts down from 60 seconds.
        idleMainUntil { "You can Resend in 60 Seconds..." in shownTexts(screen.window.decorView) }
        assertTrue(lastCode(id).startsWith("phone:+8801700000002:"))

        // The screen is also driven through the OTPListener interface, with the code parsed from
        // the newest outbox entry.
        val listener: OTPListener = screen
        listener.otpReceived(lastCode(id).substringAfterLast(':').toInt())
        assertEquals(6, screen.field(R.id.codeView).text.length)
        // A correct code leads back to the login screen, with a token now stored.
        next(screen, LoginActivity::class.java)
        assertNotNull(prefs().getString("TOKEN", null))

        // Removing the token lets the next login screen show its form instead of signing in
        // automatically.
        prefs().edit().remove("TOKEN").commit()
        val noPhone = twoStepScreen("nophone@ghreport.example", "secret3")
        noPhone.findViewById<RadioButton>(R.id.radioPhone).isChecked = true
        noPhone.click(R.id.sendBtn)
        idleMainUntil {
            "Error! Can't send the code, try switching Email/Phone sending option." in shownTexts(noPhone.window.decorView)
        }
    }

    @Test
    fun unknownPasswordIsResetWithTheSentCode() {
        val forgot = start(ForgotPasswordActivity::class.java)
        forgot.field(R.id.username).setText("nophone@ghreport.example")
        // No phone option is chosen here, so the code is expected to go by email, as the outbox
        // check below shows.
        forgot.click(R.id.sendBtn)
        val resetIntent = next(forgot, ResetPasswordActivityActivity::class.java)
        val code = lastCode(resetIntent.getIntExtra("two_step_id", 0))
        assertTrue(code.startsWith("email:nophone@ghreport.example:"))

        val reset = start(ResetPasswordActivityActivity::class.java, resetIntent)
        reset.field(R.id.code).setText(code.substringAfterLast(':'))
        reset.field(R.id.password).setText("renewed3")
        reset.field(R.id.password_confirmation).setText("renewed4")
        reset.click(R.id.changeBtn)
        // A mismatched confirmation is reported on the confirmation field itself, and the screen
        // stays open.
        assertEquals("Password Confirmation does not match!", reset.field(R.id.password_confirmation).error)

        reset.field(R.id.password_confirmation).setText("renewed3")
        reset.click(R.id.changeBtn)
        val login = next(reset, LoginActivity::class.java)
        // After a reset, the login intent carries no redirect, so sign-in follows its default
        // route.
        assertFalse(login.hasExtra("On_Login_Success_Redirect_To"))
        val loginScreen = start(LoginActivity::class.java, login)
        submitLogin(loginScreen, "nophone@ghreport.example", "renewed3")
        // The new password is accepted, and this account then continues to the two-step screen.
        next(loginScreen, LoginTwoStepActivity::class.java)
    }
}
