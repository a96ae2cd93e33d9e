/*
 * Tests the flight chooser dialog that menu entries open. The dialog lists the flights for an
 * entry, and choosing a row starts the screen for that entry with the flight's id and number. Its
 * create button starts the matching create form. Other tests create a flight through a create
 * form, using the date picker and online spinners, and then expect it in the chooser and in the
 * flights list. Helpers at the end open a chooser and wait for its rows, and fill and submit a
 * create form.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FlightChooserTest {
    @Before
    fun setUp() = setUpPicasso()

    @Test
    fun chooserListsFlightsAndOpensTheScreenAskedFor() {
        signIn()
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        var dialog = choose(menu, R.id.arrFlightReport, listOf("TA101", "TA103", "BG201", "GW301"))
        // TA103's row shows today's date and its 10:15 time in 12-hour form.
        assertEquals("${day(0, "yyyy-MM-dd")} at 10:15 AM", row(list(dialog), "TA103", R.id.flight_no)
            .findViewById<TextView>(R.id.datetime).text.toString())
        row(list(dialog), "TA103", R.id.flight_no).findViewById<View>(R.id.next).performClick()
        // nextStartedActivity removes the intent it returns, so the next call sees only the
        // activity started after it.
        val picked = shadowOf(menu).nextStartedActivity
        assertEquals(MenuArrivalFlightReportActivity::class.java.name, picked.component!!.className)
        // TA103 must be passed as flight id 2, the same id FlightsTest opens for it.
        assertEquals(2, picked.getIntExtra("flight_id", 0))
        assertEquals("TA103", picked.getStringExtra("flight_no"))
        dialog.findViewById<View>(R.id.createFlight).performClick()
        assertEquals(CreateArrivalFlightActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
        dialog.findViewById<View>(R.id.cancel).performClick()
        assertFalse(dialog.isShowing)

        // The same chooser, opened from the summary menu for departures. GW302 opens the summary
        // update screen with flight id 8.
        val twin = Robolectric.buildActivity(MenuSummeryAndRequisitionActivity::class.java).setup().get()
        dialog = choose(twin, R.id.depSummery, listOf("TA102", "TA104", "BG202", "GW302"))
        row(list(dialog), "GW302", R.id.flight_no).findViewById<View>(R.id.next).performClick()
        val summery = shadowOf(twin).nextStartedActivity
        assertEquals(UpdateDepartureFlightSummeryActivity::class.java.name, summery.component!!.className)
        assertEquals(8, summery.getIntExtra("flight_id", 0))
        dialog.findViewById<View>(R.id.createFlight).performClick()
        assertEquals(CreateDepartureFlightActivity::class.java.name, shadowOf(twin).nextStartedActivity.component!!.className)
    }

    @Test
    fun createdArrivalFlightShowsInChooserAndFlights() {
        signIn()
        // The flight is created for one day ahead. The chooser must then list it under its TA code
        // as TA771.
        create(CreateArrivalFlightActivity::class.java, "771", 1)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        choose(menu, R.id.arrFlightReport, listOf("TA771"))
        val flights = Robolectric.buildActivity(FlightsActivity::class.java).setup().get()
        val list = flights.findViewById<RecyclerView>(R.id.recyclerView)
        row(list, "TA104")
        flights.findViewById<View>(R.id.arrival).performClick()
        row(list, "TA103")
        // The date3 tab is one day ahead (see the day offsets in FlightsTest), so it holds the
        // flight created above; GW301's status must show a black background there.
        flights.findViewById<View>(R.id.date3).performClick()
        assertEquals(Color.BLACK, (row(list, "GW301").findViewById<View>(R.id.status).background as ColorDrawable).color)
        val created = row(list, "TA771")
        // The expected origin DXB comes from origin spinner position 2, and DAC from the untouched
        // destination.
        assertEquals(listOf("12:40", "DXB", "DAC"),
            listOf(R.id.time, R.id.from, R.id.to).map { created.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun createdDepartureFlightShowsInChooserAndFlights() {
        signIn()
        // Offset 0 creates the flight for today, and the flights list must show it without any tab
        // being changed.
        create(CreateDepartureFlightActivity::class.java, "772", 0)
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        choose(menu, R.id.depFlightReport, listOf("TA772"))
        val flights = Robolectric.buildActivity(FlightsActivity::class.java).setup().get()
        listOf("TA104", "TA772").forEach { row(flights.findViewById(R.id.recyclerView), it) }
    }

    private fun list(dialog: Dialog) = dialog.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Clicks the menu entry, takes the newest dialog and waits until its list is visible. It then
     * waits for each expected flight row, matched by the flight_no text. Extra rows are not
     * rejected.
     */
    private fun choose(activity: Activity, entry: Int, flights: List<String>): Dialog {
        activity.findViewById<View>(entry).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        idleMainUntil { list(dialog).visibility == View.VISIBLE }
        flights.forEach { row(list(dialog), it, R.id.flight_no) }
        return dialog
    }

    /** Fills the create form (date by its picker, TA code, Dubai to Dhaka) and creates the flight. */
    private fun create(cls: Class<out BaseActivity>, number: String, days: Int) {
        val activity = Robolectric.buildActivity(cls).setup().get()
        // The form has four online spinners (flight code, origin and two destinations), so all of
        // them must have loaded before the form is used.
        idleMainUntil { (activity as ActivityWithOnlineSpinner).fieldsLoaded == 4 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        activity.findViewById<View>(R.id.flight_date).performClick()
        // A tap on the date field must open a date picker. The date is set and confirmed with the
        // positive button, and the field must then hold it as yyyy-MM-dd.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainUntil { activity.findViewById<EditText>(R.id.flight_date).text.isNotEmpty() }
        assertEquals(day(days, "yyyy-MM-dd"), activity.findViewById<EditText>(R.id.flight_date).text.toString())
        activity.findViewById<EditText>(R.id.flight_no).setText(number)
        activity.findViewById<EditText>(R.id.flight_time_skd).setText("12:40")
        val spinner = { id: Int -> activity.findViewById<OnlineSpinner>(id) }
        // The code spinner holds one entry, and each station spinner holds five.
        assertEquals(listOf(1, 5, 5, 5), listOf(R.id.flight_code_id, R.id.origin_station_id, R.id.destination1_id,
            R.id.destination2_id).map { spinner(it).adapter.count })
        spinner(R.id.origin_station_id).setSelection(2)
        activity.findViewById<View>(R.id.create).performClick()
        // The wait ends once "Success" appears among the texts shown in the activity's window.
        idleMainUntil { "Success" in shownTexts(activity.window.decorView) }
    }
}
