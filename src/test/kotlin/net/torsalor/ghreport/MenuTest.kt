/*
 * Tests the main menu. The show-report entry appears only once the stored carrier id is 1, and the
 * test waits for the menu to store that id. Each entry starts its screen, and the footer text
 * carries one clickable link.
 */
package net.torsalor.ghreport

import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test
    fun menuEntriesOpenTheirScreensAndShowReportNeedsCarrier1() {
        signIn()
        // With the carrier id removed, the first menu must hide show-report. The test then waits
        // until 1 has been stored, and a second menu must show the entry.
        prefs().edit().remove("CARRIER_ID").commit()
        val first = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        assertEquals(View.GONE, first.findViewById<View>(R.id.showReport).visibility)
        idleMainUntil { prefs().getInt("CARRIER_ID", 0) == 1 }

        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.showReport).visibility)
        for ((entry, screen) in listOf(R.id.myFlights to FlightsActivity::class.java,
                R.id.summeryAndRequisition to MenuSummeryAndRequisitionActivity::class.java,
                R.id.showReport to ShowReportActivity::class.java,
                R.id.newsAndNotification to NotificationActivity::class.java)) {
            menu.findViewById<View>(entry).performClick()
            // Each click's intent is taken off the queue, so every check sees only the screen that
            // its own entry started.
            assertEquals(screen.name, shadowOf(menu).nextStartedActivity.component!!.className)
        }

        val footer = menu.findViewById<TextView>(R.id.footerText)
        assertTrue(footer.movementMethod is LinkMovementMethod)
        // The footer must hold exactly one URL span, and with LinkMovementMethod set, taps on it
        // follow the link.
        assertEquals("https://ghreport.example",
            (footer.text as Spanned).getSpans(0, footer.length(), URLSpan::class.java).single().url)
    }
}
