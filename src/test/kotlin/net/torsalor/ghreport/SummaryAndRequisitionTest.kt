/*
 * Robolectric tests that drive the four flight summary and requisition screens end to end against
 * the in-memory backend. Each save test goes the same way through saveAndReload: choose opens the
 * menu and follows a flight's chooser row to its screen, loaded is polled until the screen is
 * filled, then the test edits fields, takes a photo and updates. It then reads the stored report
 * and the uploaded photo back over HTTP with get, and finally rebuilds the screen to check that
 * the saved values reappear. Before every test, setUp must sign in and register Picasso, because
 * the screens and get depend on both.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Seed flights used here only: arrivals 2 and 3, departures 6 and 7, all today. */
@RunWith(RobolectricTestRunner::class)
class SummaryAndRequisitionTest {
    /**
     * Bearer token that get() sends; signIn also writes it to the app's settings, so the test and
     * the app act as the same user.
     */
    private lateinit var token: String
    /**
     * ISO text (yyyy-MM-dd) of the JVM's date at construction; the seed flights are dated relative
     * to today, so the expected scheduled-time texts are built from it.
     */
    private val today = LocalDate.now().toString()

    @Before
    fun setUp() {
        // signIn starts the backend at most once per JVM and stores TOKEN and GOT_PERMISSIONS
        // before any activity is built.
        token = signIn()
        // Gives Picasso.get() a context for screens that load images through it.
        setUpPicasso()
    }

    /**
     * The ac_type_id spinner must first show item id 2, and then position 2 is selected.
     */
    @Test
    fun arrivalSummarySavesAndReloadsWithPhoto() = saveAndReload(
        R.id.arrSummery, "TA103", "/summery/arr/2",
        shown = mapOf(R.id.sta to "$today 10:15", R.id.from to "Singapore (SIN)", R.id.to to "Dhaka (DAC)"),
        spinners = mapOf(R.id.ac_type_id to (2L to 2)),
        edits = mapOf(R.id.pax_jcl to "12", R.id.pax_ycl to "140", R.id.cargo to "900", R.id.mail to "30",
            R.id.vip to "1", R.id.wchr to "2", R.id.inad_depo to "0", R.id.um_yp to "3",
            R.id.barding_gate to "B4", R.id.remarks to "On time")
    )

    @Test
    fun arrivalRequisitionSavesAndReloadsWithPhoto() = saveAndReload(
        R.id.arrRequisition, "BG201", "/requisition/arr/3",
        shown = mapOf(R.id.sta to "$today 13:40", R.id.from to "Chittagong (CGP)", R.id.to to "Dhaka (DAC)"),
        edits = mapOf(R.id.spl_staff to "2", R.id.wchr_staff to "1", R.id.off_load_supervisor_staff to "1",
            R.id.off_load_helper_staff to "6", R.id.remarks to "Need ramp")
    )

    /**
     * Here the counter open time is filled through the date and time pickers; the lambda returns
     * the text that the field must then hold.
     */
    @Test
    fun departureSummaryTakesCounterOpenTimeFromPickers() = saveAndReload(
        R.id.depSummery, "TA104", "/summery/dep/6",
        shown = mapOf(R.id.skd to "$today 15:30", R.id.from to "Dhaka (DAC)", R.id.to to "Singapore (SIN)"),
        spinners = mapOf(R.id.ac_type_id to (2L to 0), R.id.check_in_row_id to (1L to 2)),
        edits = mapOf(R.id.pax_jcl to "8", R.id.pax_ycl to "150", R.id.cargo to "700", R.id.mail to "20",
            R.id.vip to "0", R.id.wchr to "1", R.id.inad_depo to "1", R.id.remarks to "Full")
    ) { screen ->
        screen.findViewById<View>(R.id.counter_open_time).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 0, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs posted work so that the dialog opened after the date is picked becomes the latest
        // dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(12, 5) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // updateDate counts months from 0, so month 0 above is January; together with 12:05 this
        // gives the text expected here.
        mapOf(R.id.counter_open_time to "2026-01-15 12:05")
    }

    @Test
    fun departureRequisitionSavesAndReloadsWithPhoto() = saveAndReload(
        R.id.depRequisition, "BG202", "/requisition/dep/7",
        shown = mapOf(R.id.skd to "$today 18:20", R.id.from to "Dhaka (DAC)", R.id.to to "Chittagong (CGP)"),
        edits = mapOf(R.id.counter_supervisor_staff to "1", R.id.counter_staff to "4", R.id.paging_staff to "1",
            R.id.pcu_staff to "2", R.id.boarding_staff to "3", R.id.bab_staff to "2", R.id.spl_staff to "1",
            R.id.wchr_staff to "2", R.id.loading_supervisor_staff to "1", R.id.loading_helper_staff to "8",
            R.id.remarks to "Extra bags")
    )

    /**
     * Each screen has to finish during setup when it gets no extras, or only flight_no; the
     * class's simple name labels any failure.
     */
    @Test
    fun screensOpenedWithoutFlightIdClose() {
        val app = RuntimeEnvironment.getApplication()
        for (cls in listOf(UpdateArrivalFlightSummeryActivity::class.java, UpdateArrivalFlightRequisitionActivity::class.java,
            UpdateDepartureFlightSummeryActivity::class.java, UpdateDepartureFlightRequisitionActivity::class.java)) {
            for (intent in listOf(Intent(app, cls), Intent(app, cls).putExtra("flight_no", "TA103"))) {
                assertTrue(cls.simpleName, Robolectric.buildActivity(cls, intent).setup().get().isFinishing)
            }
        }
    }

    /**
     * Picks [flightNo] in the chooser behind menu [card], checks the loaded screen (read-only [shown]
     * fields, [spinners] id to (preselected id, position to pick)), types [edits], runs [pick] for
     * picker fields, takes a photo and updates; then checks what was stored at [path], that the
     * reload fetched the saved photo, and that the screen opened again shows the saved values.
     */
    private fun saveAndReload(
        card: Int, flightNo: String, path: String, shown: Map<Int, String>,
        spinners: Map<Int, Pair<Long, Int>> = emptyMap(), edits: Map<Int, String>,
        pick: (Activity) -> Map<Int, String> = { emptyMap() }
    ) {
        // This is the activity that the chooser row started, built from the intent it sent.
        val screen = choose(card, flightNo)
        assertEquals("Flight No: $flightNo", screen.findViewById<TextView>(R.id.flightNo).text.toString())
        // Loading is asynchronous, so this polls until the read-only texts and the preselected
        // spinner item ids match.
        idleMainUntil { loaded(screen, shown, spinners.mapValues { it.value.first }) }
        // Fields that are only shown must not be focusable, so they stay read-only.
        shown.keys.forEach { assertFalse(screen.findViewById<EditText>(it).isFocusable) }

        // Spinners are set by position; what is checked later is the item id that results, not the
        // position.
        spinners.forEach { (id, choice) -> screen.findViewById<Spinner>(id).setSelection(choice.second) }
        edits.forEach { (id, text) -> screen.findViewById<EditText>(id).setText(text) }
        // The map on the right of + wins for a shared key, so a picker value overrides a typed
        // one.
        val expected = edits + pick(screen)
        val photo = ReportSteps.takePhoto(screen)
        screen.findViewById<View>(R.id.update).performClick()
        // Waits for any visible "Success" text anywhere under the window.
        idleMainUntil { "Success" in shownTexts(screen.window.decorView) }

        // Reads the fields the backend merged for this flight, for example "/summery/arr/2"; the
        // store strips the "/api" prefix.
        val saved = JSONObject(String(get("https://service.example/api$path")))
        val chosen = spinners.keys.associateWith { screen.findViewById<Spinner>(it).selectedItemId }
        // The backend keys are the views' resource entry names, so R.id.pax_jcl is checked as
        // "pax_jcl". Spinner ids are compared as strings, so 2L must be stored as "2".
        for ((id, value) in expected + chosen.mapValues { it.value.toString() })
            assertEquals(value, saved.getString(screen.resources.getResourceEntryName(id)))
        val image = saved.getString("image")
        // The stored name keeps the uploaded file's extension, so this requires a .webp upload.
        assertTrue(image, image.endsWith(".webp"))
        // The backend's request log must show a GET for the stored image, which proves the screen
        // fetched the saved photo.
        idleMainUntil { "GET /uploads/$image" in backendQueue("backend.log") }
        // The stored upload must match the photo's bytes exactly.
        assertArrayEquals(photo.readBytes(), get("https://reports.example/uploads/$image"))

        // A fresh screen of the same class with the same intent, so it reloads from the backend
        // alone.
        val again = Robolectric.buildActivity(screen.javaClass, screen.intent).setup().get()
        idleMainUntil { loaded(again, shown + expected, chosen) }
    }

    /**
     * True only when every text matches and each spinner already has an adapter with the expected
     * item selected.
     */
    private fun loaded(screen: Activity, texts: Map<Int, String>, selected: Map<Int, Long>) =
        texts.all { (id, text) -> screen.findViewById<TextView>(id).text.toString() == text } &&
            selected.all { (id, item) -> screen.findViewById<Spinner>(id).run { adapter != null && selectedItemId == item } }

    /** Opens the menu, taps [card], and follows [flightNo]'s row of the chooser to the screen it starts. */
    @Suppress("UNCHECKED_CAST")
    private fun choose(card: Int, flightNo: String): Activity {
        val menu = Robolectric.buildActivity(MenuSummeryAndRequisitionActivity::class.java).setup().get()
        menu.findViewById<View>(card).performClick()
        // The card opens a dialog whose RecyclerView lists the flights; its rows are filled
        // asynchronously.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the list is visible and has at least one row; first below throws if no row
        // shows flightNo.
        idleMainUntil { list.visibility == View.VISIBLE && list.childCount > 0 }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.flight_no).text == flightNo }
            .findViewById<View>(R.id.next).performClick()
        // The chooser's next button starts the screen; the shadow records that intent instead of
        // launching it.
        val intent = shadowOf(menu).nextStartedActivity
        // The class is taken from the intent's component, so !! fails if the intent is implicit.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /**
     * A plain GET with the shared bearer token that returns the whole body. HttpURLConnection's
     * inputStream throws on an error status, so a missing report or upload fails the test.
     */
    private fun get(url: String): ByteArray = (URL(url).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer $token")
        inputStream.readBytes()
    }
}
