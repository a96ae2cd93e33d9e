/*
 * Robolectric tests for the report viewing screens. One covers the list of a carrier's flights,
 * filtered by carrier, arrival/departure tabs and date tabs. The others cover the arrival and
 * departure report screens, which show every section filed for one flight. The report tests first
 * build their data through the backend's HTTP API with Fuel: they create a flight, post each
 * report section with the signed-in token, then open the screen for that flight id and compare
 * every shown field. Picasso is set up before each test because the arrival report loads its photo
 * through it.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Method
import io.github.iamriajul.onlinespinner.OnlineSpinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ShowReportTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = setUpPicasso()

    @Test
    fun showReportListsACarriersFlightsAndOpensTheirReports() {
        signIn()
        val activity = Robolectric.buildActivity(ShowReportActivity::class.java).setup().get()
        val spinner = activity.findViewById<OnlineSpinner>(R.id.flight_code_id)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // TA104 must be listed before the carrier spinner's three entries are counted, so the
        // first load has finished.
        row(list, "TA104")
        assertEquals(3, spinner.adapter.count)
        // Choosing another carrier replaces the list, and the set comparison requires that only
        // that carrier's flight remains.
        spinner.setSelection(1)
        idleMainUntil { rows(list).keys == setOf("BG202") }
        rows(list).getValue("BG202").performClick()
        // Before the arrival tab is tapped, a row opens the departure report, and its flight_id
        // extra must match the listed flight.
        assertOpened(activity, ShowReportForDepartureFlightActivity::class.java, 7)
        activity.findViewById<View>(R.id.arrival).performClick()
        idleMainUntil { rows(list).keys == setOf("BG201") }
        rows(list).getValue("BG201").performClick()
        assertOpened(activity, ShowReportForArrivalFlightActivity::class.java, 3)
        spinner.setSelection(2)
        // Runs the load for carrier index 2 on the main looper before the date tab is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.date3).performClick()
        // The cast requires the status cell's background to be a plain ColorDrawable, whose colour
        // is then compared.
        assertEquals(Color.BLACK, (row(list, "GW301").findViewById<View>(R.id.status).background as ColorDrawable).color)
        activity.findViewById<View>(R.id.date1).performClick()
        // date1 has no flights for this carrier, which must show the No Data Found! dialog.
        awaitDialog("No Data Found!")
    }

    @Test
    fun arrivalReportShowsTheFiledReportsWithNamesAndPhoto() {
        val token = signIn()
        // A new flight per test gives a fresh id whose reports are only the ones posted below.
        val id = flight(token, "arr", "881")
        // The embedded base64 constant is written to a temp file, so the traffic section can be
        // posted as a multipart upload with that file.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(Base64.getDecoder().decode(PNG)) }
        post(token, "/reports/traffic/flight/arr/$id", photo, "ata" to "07:35", "ac_reg" to "S2-AJA", "pax_jcl" to 8,
            "pax_ycl" to 120, "infant" to 2, "mail" to 15, "cargo" to 640, "secondSector_location_id" to 0,
            "secondSector_pax_jcl" to 0, "secondSector_pax_ycl" to 0, "secondSector_infant" to 0, "secondSector_mail" to 0,
            "secondSector_cargo" to 0, "first_bag_send_time" to "07:50", "last_bag_send_time" to "08:10",
            "parking_bay_no" to 12, "bag_belt_no" to 4, "remarks" to "On time")
        post(token, "/reports/cleaning/flight/arr/$id", null, "cleaning_staff_name" to "Night crew", "total_cleaner" to 5,
            "cleaning_time_minutes" to 20, "reporting_time" to "07:40")
        post(token, "/reports/equipment/flight/arr/$id", null, "total_wchr" to 1, "safety_cone" to 6, "pax_step" to 2,
            "belter_1" to 1, "belter_2" to 0, "high_loader_1" to 1, "high_loader_2" to 0, "ambu_lift" to 1,
            "ramp_coach" to 2, "other_equipment" to "Tug")
        // Staff fields are posted as ids, and the screen must show them resolved to names, as the
        // expected map below checks.
        post(token, "/reports/manpower/flight/arr/$id", null, "rcvn_staff_id" to 2, "off_loading_supervisor_id" to 3,
            "spl_handling_staff_id" to 4, "total_helper" to 7, "bag_break_up_manpower" to 3)

        val activity = show(ShowReportForArrivalFlightActivity::class.java, id)
        // flight_date and the report fields are compared as text, so numbers posted as Int must
        // appear as their decimal strings, e.g. 640 as "640".
        assertShows(activity, mapOf("flight_id" to "$id", "flight_no" to "TA881", "flight_date" to day(0, "yyyy-MM-dd"),
            "flight_time_skd" to "07:30", "flight_reg" to "S2-AJA", "ata" to "07:35", "pax_j_class" to "8",
            "pax_y_class" to "120", "mail" to "15", "cargo" to "640", "first_bag_send_time" to "07:50",
            "last_bag_send_time" to "08:10", "bay_no" to "12", "bag_belt_no" to "4", "remarks" to "On time",
            "supervisor_name" to "Night crew", "total_cleaner" to "5", "cleaning_time_minutes" to "20",
            "reporting_time" to "07:40", "safety_cone" to "6", "ramp_coach" to "2", "other_equipment" to "Tug",
            "rcvn_staff" to "Karim Hossain", "off_loading_supervisor" to "Nasrin Akter", "spl_handling_staff" to "Sumon Das",
            "total_helper" to "7", "basicReport_gh_employee" to "Staff User", "cleaningReport_gh_employee" to "Staff User",
            "equipmentReport_gh_employee" to "Staff User", "manpowerReport_gh_employee" to "Staff User"))
        // With a photo filed, the No Image label is hidden and the image view is shown.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imageText).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.image).visibility)
        // Picasso sets its own drawable once the photo has loaded (the placeholder and error images are plain ones).
        idleMainUntil { activity.findViewById<ImageView>(R.id.image).drawable.javaClass.simpleName == "PicassoDrawable" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)

        // Opened without a flight_id extra, each report screen is expected to finish itself at
        // once.
        for (screen in listOf(ShowReportForArrivalFlightActivity::class.java, ShowReportForDepartureFlightActivity::class.java))
            assertTrue(Robolectric.buildActivity(screen).setup().get().isFinishing)
    }

    @Test
    fun departureReportShowsTheFiledReportsWithNames() {
        val token = signIn()
        val id = flight(token, "dep", "882")
        // The booking summary posts passengers 9 and 150. The screen shows these as book_load
        // values, while the traffic section's 8 and 148 become the traveled values.
        post(token, "/summery/dep/$id", null, "ac_type_id" to 3, "pax_jcl" to 9, "pax_ycl" to 150, "cargo" to 300,
            "mail" to 20, "vip" to 0, "wchr" to 1, "inad_depo" to 0, "counter_open_time" to "06:00",
            "check_in_row_id" to 2, "remarks" to "")
        post(token, "/reports/traffic/flight/dep/$id", null, "atd" to "09:50", "ac_reg" to "S2-AJB", "pax_jcl" to 8,
            "pax_ycl" to 148, "infant" to 1, "mail" to 20, "cargo" to 310, "pla" to 0, "plu" to 0,
            "secondSector_location_id" to 3, "secondSector_pax_jcl" to 0, "secondSector_pax_ycl" to 0,
            "secondSector_infant" to 0, "secondSector_mail" to 0, "secondSector_cargo" to 0, "remarks" to "")
        post(token, "/reports/gateFunction/flight/dep/$id", null, "boarding_man_staff_id" to 1,
            "boarding_man_reporting_time" to "08:00", "bab_man_staff_id" to 2, "bab_man_reporting_time" to "08:15")
        // Eight counter slots are posted. Only slot 1 carries staff id 5, start 06:05 and 80
        // checked passengers; the other seven are 0 or empty. The spread array sits inside the
        // vararg between the image argument and the remaining named fields.
        post(token, "/reports/manpower/flight/dep/$id", null, *(1..8).flatMap { n ->
            listOf("counter_man${n}_staff_id" to if (n == 1) 5 else 0, "counter_man${n}_start_time" to if (n == 1) "06:05" else "",
                "counter_man${n}_total_checked_pax" to if (n == 1) 80 else 0)
        }.toTypedArray(), "loading_supervisor_staff_id" to 3, "counter_supervisor_staff_id" to 4,
            "paging_man_staff_id" to 1, "pcu_man_staff_id" to 2, "spl_handling_staff_id" to 5)
        post(token, "/reports/other/flight/dep/$id", null, "total_wchr" to 1, "bag_make_up_manpower" to 4,
            "load_sheet_submit_time" to "09:10", "flt_push_back_time" to "10:05", "note" to "")

        val activity = show(ShowReportForDepartureFlightActivity::class.java, id)
        // Ids such as ac_type_id 3, check_in_row_id 2 and secondSector_location_id 3 must appear
        // as their resolved names, not as numbers.
        assertShows(activity, mapOf("flight_id" to "$id", "ac_reg" to "S2-AJB", "destination" to "London (LHR)",
            "ac_type" to "B77W", "std" to "${day(0, "yyyy-MM-dd")} 07:30", "boarding_man_staff" to "Rahim Uddin",
            "boarding_man_reporting_time" to "08:00", "bab_man_staff" to "Karim Hossain", "bab_man_reporting_time" to "08:15",
            "loading_supervisor_staff" to "Nasrin Akter", "counter_supervisor_staff" to "Sumon Das",
            "counter_man1_staff" to "Farhana Islam", "counter_man1_start_time" to "06:05",
            "counter_man1_total_checked_pax" to "80", "paging_man_staff" to "Rahim Uddin", "pcu_man_staff" to "Karim Hossain",
            "spl_handling_staff" to "Farhana Islam", "counter_open_time" to "06:00", "flt_check_in_row" to "Row B",
            "sub_location" to "Dubai (DXB)", "book_load_pax_jcl" to "9", "book_load_pax_ycl" to "150",
            "traveled_pax_jcl" to "8", "traveled_pax_ycl" to "148", "cargo" to "310", "mail" to "20", "atd" to "09:50",
            "bag_make_up_manpower" to "4", "flt_push_back_time" to "10:05", "imageText" to "No Image",
            "basicReport_gh_employee" to "Staff User", "gateFunctionReport_gh_employee" to "Staff User",
            "manpowerReport_gh_employee" to "Staff User", "trafficReport_gh_employee" to "Staff User",
            "otherReport_gh_employee" to "Staff User"))
        // No photo was posted here, so the image view is gone and imageText reads No Image.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.image).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    /**
     * Consumes the next started intent and checks its target screen and flight_id extra; a missing
     * extra reads as 0 and fails the check.
     */
    private fun assertOpened(from: Activity, screen: Class<*>, flightId: Int) {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        assertEquals(flightId, intent.getIntExtra("flight_id", 0))
    }

    /**
     * Only flight_id is put in the intent, so the screen must load everything else by that id.
     */
    private fun show(screen: Class<out Activity>, id: Int): Activity =
        Robolectric.buildActivity(screen, Intent(app, screen).putExtra("flight_id", id)).setup().get()

    /** Creates a TA flight today at 07:30 from London to Dhaka (arr) or Dhaka to London (dep); gives its id. */
    private fun flight(token: String, type: String, number: String): Int {
        // Only the direction decides the station order, and any type other than arr is treated as
        // dep.
        val (origin, destination) = if (type == "arr") 5 to 1 else 1 to 5
        // getInt throws if the reply has no id, which fails the test at flight creation rather
        // than later.
        return JSONObject(post(token, "/flights/$type", null, "flight_date" to day(0, "yyyy-MM-dd"), "shift" to 0,
            "shifting_time_span" to 0, "flight_no" to number, "flight_time_skd" to "07:30", "flight_code_id" to 1,
            "origin_station" to origin, "destination1" to destination, "destination2" to 0)).getInt("id")
    }

    /** Posts [fields] (multipart with [image] when given) as the signed-in user; gives the body. */
    private fun post(token: String, path: String, image: File?, vararg fields: Pair<String, Any?>): String {
        val url = "https://service.example/api$path"
        // Without an image, fields are sent as a form-encoded POST. With one, Fuel.upload builds a
        // multipart body that adds the file under the part name image.
        val request = if (image == null) Fuel.post(url, fields.toList())
            else Fuel.upload(url, Method.POST, fields.toList()).add(FileDataPart(image, name = "image", contentType = "image/png"))
        val (_, response, result) = request.header("Authorization", "Bearer $token").responseString()
        // Both 200 and 201 count as success, and the path and status code make up the failure
        // message.
        assertTrue("$path: ${response.statusCode}", response.statusCode in 200..201)
        // result.get() throws the request's error when the call did not succeed, so callers always
        // receive a body.
        return result.get()
    }

    private companion object {
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}
