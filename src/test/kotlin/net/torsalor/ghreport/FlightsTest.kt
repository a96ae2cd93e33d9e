/*
 * Provides row-finding, dialog-waiting, view-checking and date-text helpers that the other test
 * classes also use. It also tests the flights list and flight details screens. The list test walks
 * the date tabs and the arrival toggle, opens a flight's details and checks the error dialogs. The
 * details test checks the shown fields, the status color, the logo and the tracker URL, and the
 * not-found case.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/** The rows of [list], each as its TextView with id [id]. */
fun rows(list: RecyclerView, id: Int = R.id.flightNo): Map<String, View> =
    (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(id).text.toString() }

/** Idles until the shown [list] holds the row of [flightNo] (in its TextView [id]); scrolls it into view. */
fun row(list: RecyclerView, flightNo: String, id: Int = R.id.flightNo): View {
    // On each idle pass, a hidden list counts as not found. Otherwise every adapter position is
    // scrolled into view and the looper idles for 100 ms, so that position's row is bound. The
    // flight is then looked for among the attached children, because rows only exist while on
    // screen.
    var found: View? = null
    idleMainUntil {
        found = if (list.visibility != View.VISIBLE) null else (0 until list.adapter!!.itemCount).firstNotNullOfOrNull {
            list.scrollToPosition(it)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            rows(list, id)[flightNo]
        }
        found != null
    }
    // Only reached once the wait has seen a non-null row.
    return found!!
}

/** Idles until [dialogText] is shown in the latest dialog. */
fun awaitDialog(dialogText: String) =
    idleMainUntil { ShadowDialog.getLatestDialog()?.let { dialogText in shownTexts(it.window!!.decorView) } == true }

/** Idles until the views named by the keys of [expected] show its values; then asserts they do. */
fun assertShows(activity: Activity, expected: Map<String, String>) {
    // Keys must be view id names in the app's package; getIdentifier turns each name into its id.
    val id = { name: String -> activity.resources.getIdentifier(name, "id", activity.packageName) }
    val actual = { expected.mapValues { activity.findViewById<TextView>(id(it.key)).text.toString() } }
    // A wait that runs out is swallowed, so the assertEquals below reports the expected and actual
    // maps instead.
    runCatching { idleMainUntil(10_000) { actual() == expected } }
    assertEquals(expected, actual())
}

/**
 * Adds the offset as whole days of milliseconds to now and formats in the default locale. For
 * example, day(-1, "dd\nMMM") gives yesterday's day and month on two lines.
 */
fun day(offset: Int, pattern: String): String =
    SimpleDateFormat(pattern).format(Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(offset.toLong())))

@RunWith(RobolectricTestRunner::class)
class FlightsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = setUpPicasso()

    @Test
    fun flightsListsEachDateAndTypeAndOpensDetails() {
        signIn()
        val activity = Robolectric.buildActivity(FlightsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The four date tabs must show yesterday through two days ahead (offsets -1 to 2).
        assertEquals((-1..2).map { day(it, "dd\nMMM") },
            listOf(R.id.date1, R.id.date2, R.id.date3, R.id.date4).map { activity.findViewById<TextView>(it).text.toString() })
        listOf("TA104", "BG202").forEach { row(list, it) }

        activity.findViewById<View>(R.id.arrival).performClick()
        row(list, "BG201")
        val ta103 = row(list, "TA103")
        assertEquals(listOf("10:15", "SIN", "DAC", "Terminal: 1", "Scheduled"),
            listOf(R.id.time, R.id.from, R.id.to, R.id.terminal, R.id.status).map { ta103.findViewById<TextView>(it).text.toString() })
        // A Scheduled status must have the 0xFF1565C0 blue background, while GW301 elsewhere has
        // black.
        assertEquals(0xFF1565C0.toInt(), (ta103.findViewById<View>(R.id.status).background as ColorDrawable).color)
        idleMainUntil { ta103.findViewById<ImageView>(R.id.airLogo).drawable != null }
        ta103.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(FlightActivity::class.java.name, details.component!!.className)
        assertEquals(2, details.getIntExtra("id", 0))
        assertEquals("arr", details.getStringExtra("type"))

        // Yesterday's arrivals must be only TA101. Two days ahead has none, which must bring the
        // No Data Found dialog and an empty list.
        activity.findViewById<View>(R.id.date1).performClick()
        idleMainUntil { rows(list).keys == setOf("TA101") }
        activity.findViewById<View>(R.id.date4).performClick()
        awaitDialog("No Data Found!")
        assertEquals(0, list.childCount)

        // With an unusable stored token, a new flights screen must show the connection error
        // dialog.
        prefs().edit().putString("TOKEN", "not-a-token").commit()
        Robolectric.buildActivity(FlightsActivity::class.java).setup()
        awaitDialog("Can't establish connection with the server, please try again later!")
    }

    @Test
    fun flightDetailsShowTheFlightAndLoadItsTrackerMap() {
        signIn()
        val activity = details(2, "arr")
        assertShows(activity, mapOf("flight" to "TA103", "from" to "SIN", "from_city" to "Singapore", "to" to "DAC",
            "to_city" to "Dhaka", "date" to day(0, "dd MMM"), "time" to "10:15", "terminal" to "1", "status" to "Scheduled",
            "row" to "5", "textView16" to "BELT", "textView19" to "PICK-UP", "textView21" to "NEAREST CAR PARK"))
        assertEquals("Flight Info: TA103", activity.title)
        assertEquals(0xFF1565C0.toInt(), (activity.findViewById<View>(R.id.status).background as ColorDrawable).color)
        idleMainUntil { activity.findViewById<ImageView>(R.id.logo).drawable != null }
        val now = Calendar.getInstance()
        // The URL holds the carrier code and number split from TA103, plus today's date. The month
        // is Calendar.MONTH + 1 because that field counts from 0.
        assertEquals("https://www.flightstats.com/v2/flight-tracker/TA/103?year=${now.get(Calendar.YEAR)}" +
            "&month=${now.get(Calendar.MONTH) + 1}&date=${now.get(Calendar.DAY_OF_MONTH)}",
            shadowOf(activity.findViewById<WebView>(R.id.mapWebView)).lastLoadedUrl)

        val gw301 = details(4, "arr")
        assertShows(gw301, mapOf("flight" to "GW301"))
        assertEquals(Color.BLACK, (gw301.findViewById<View>(R.id.status).background as ColorDrawable).color)

        // An id with no flight must bring the No Data Found dialog.
        details(999, "dep")
        awaitDialog("No Data Found!")
    }

    private fun details(id: Int, type: String): Activity = Robolectric.buildActivity(FlightActivity::class.java,
        Intent(app, FlightActivity::class.java).putExtra("id", id).putExtra("type", type)).setup().get()
}
