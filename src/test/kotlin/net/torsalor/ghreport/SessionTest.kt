/*
 * Robolectric tests for session handling across screens. An expired session and the logout menu
 * item must both clear the stored token and send the user to the login screen. A failed network
 * call must offer a RETRY action that repeats the request. A successful report update must show
 * Success and reload the report. Backend requests are counted from the backend.log queue, so each
 * test compares counts before and after an action rather than absolute totals.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.github.kittinunf.fuel.httpGet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default intent only targets cls; tests pass their own intent when the screen needs
     * extras.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun shown(activity: Activity) = shownTexts(activity.window.decorView)

    private fun logged(entry: String) = backendQueue("backend.log").count { it == entry }

    /**
     * Depth-first search from view for the first TextView whose text equals text exactly. It
     * returns null when nothing matches, so callers use !! to fail on a missing button.
     */
    private fun view(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { view(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Checks the three effects of a logout: the given toast, the TOKEN preference removed, and a
     * login screen started. It returns that login intent so the caller can check its extras.
     */
    private fun assertLoggedOut(activity: Activity, toast: String): Intent {
        idleMainUntil { ShadowToast.getTextOfLatestToast() == toast }
        assertNull(prefs().getString("TOKEN", null))
        return shadowOf(activity).nextStartedActivity.also {
            assertEquals(LoginActivity::class.java.name, it.component!!.className)
        }
    }

    @Test
    fun expiredSessionAndMenuItemLogOut() {
        backend.Backend.start()
        // An unknown token, with permissions already marked granted, lets the notification screen
        // start and make its first call, which the backend is expected to reject.
        prefs().edit().putString("TOKEN", "expired").putBoolean("GOT_PERMISSIONS", true).commit()
        val screen = start(NotificationActivity::class.java)
        val login = assertLoggedOut(screen, "Session Expired!")
        // The login intent names the screen that saw the expiry, so a new sign-in can return
        // there.
        assertEquals(NotificationActivity::class.java.name, login.getStringExtra("On_Login_Success_Redirect_To"))

        signIn()
        val menu = start(MenuActivity::class.java)
        shadowOf(menu).clickMenuItem(R.id.logout)
        assertLoggedOut(menu, "Logout Success")
    }

    @Test
    fun failedCallsOfferRetry() {
        backend.Backend.start()
        prefs().edit().putBoolean("GOT_PERMISSIONS", true).commit()
        val forgot = start(ForgotPasswordActivity::class.java)
        forgot.findViewById<EditText>(R.id.username).setText("nophone@ghreport.example")
        forgot.findViewById<RadioButton>(R.id.radioPhone).isChecked = true
        forgot.findViewById<View>(R.id.sendBtn).performClick()
        val noAnswer = "Can't connect to the server right now, please retry sometimes later!"
        // Sending with the phone option for this account is expected to end in the can't-connect
        // message together with a RETRY action.
        idleMainUntil { noAnswer in shown(forgot) && "RETRY" in shown(forgot) }
        // The count is taken after the failure, so the retry is proven to send exactly one more
        // request.
        val sent = logged("POST /api/password-reset/send")
        view(forgot.window.decorView, "RETRY")!!.performClick()
        idleMainUntil { logged("POST /api/password-reset/send") == sent + 1 }

        signIn()
        val list = start(NotificationActivity::class.java)
        val recycler = list.findViewById<RecyclerView>(R.id.notificationRecyclerView)
        idleMainUntil { recycler.adapter != null }
        // Clearing the adapter makes adapter != null a signal that the retried load has rebuilt
        // the list.
        recycler.adapter = null
        // The call goes to port 9 on this host, where no answer is expected. The callback is
        // empty, so only the screen's own json failure handling reacts.
        list.json("https://service.example:9/api/notification/all".httpGet()) { _, _, _ -> }
        idleMainUntil { noAnswer in shown(list) && "RETRY" in shown(list) }
        view(list.window.decorView, "RETRY")!!.performClick()
        idleMainUntil { recycler.adapter != null }
    }

    @Test
    fun successfulPostShowsSuccessAndReloads() {
        signIn()
        val intent = Intent(app, UpdateArrivalFlightCleaningReportActivity::class.java)
            .putExtra("flight_id", 1).putExtra("flight_no", "TA101")
        val report = start(UpdateArrivalFlightCleaningReportActivity::class.java, intent)
        val path = "/api/reports/cleaning/flight/arr/1"
        // Waiting for the loader to hide ensures the first GET has finished before the count is
        // taken.
        idleMainUntil { report.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        val loads = logged("GET $path")
        report.findViewById<EditText>(R.id.total_cleaner).setText("4")
        report.findViewById<View>(R.id.update).performClick()
        idleMainUntil { "Success" in shown(report) }
        // One more GET of the same path after Success is the reload.
        idleMainUntil { logged("GET $path") == loads + 1 }
    }
}
