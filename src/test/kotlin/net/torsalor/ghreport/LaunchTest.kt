/*
 * Checks that the package's launch intent resolves to LoginActivity. The screen it starts must
 * have email and password fields.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherActivityShowsTheSignInForm() {
        val app = RuntimeEnvironment.getApplication()
        // The !! makes the test fail if the package has no launch intent.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val activity: Activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.email))
        assertNotNull(activity.findViewById<EditText>(R.id.password))
    }
}
