/*
 * Tests the arrival report screens, each opened from the arrival report menu for one flight.
 * Values are entered, the report is saved and the screen reopened, and the fields must show the
 * same values again. Some fields are typed, some are set by date-time pickers, and some are
 * spinners. The traffic test also checks the request log for the save and the photo upload. A last
 * test starts every report screen without a flight id and expects each one to close.
 */
package net.torsalor.ghreport

import android.app.Activity
import android.content.Intent
import android.view.View
import net.torsalor.ghreport.ReportSteps.assertShown
import net.torsalor.ghreport.ReportSteps.fill
import net.torsalor.ghreport.ReportSteps.logSince
import net.torsalor.ghreport.ReportSteps.pickDateTime
import net.torsalor.ghreport.ReportSteps.spinner
import net.torsalor.ghreport.ReportSteps.takePhoto
import net.torsalor.ghreport.ReportSteps.text
import net.torsalor.ghreport.ReportSteps.updateAndReopen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ArrivalReportsTest {
    /**
     * Fixes the menu to the arrival one. The flight id and number, the menu button id and the
     * expected screen class are passed through to ReportSteps.openFromMenu.
     */
    private fun <T : Activity> open(flightId: Int, flightNo: String, button: Int, screen: Class<T>) =
        ReportSteps.openFromMenu(MenuArrivalFlightReportActivity::class.java, flightId, flightNo, button, screen)

    @Test
    fun trafficReportSavesTimesSecondSectorAndPhoto() {
        val a = open(1, "TA101", R.id.flightTrafficReport, UpdateArrivalFlightTrafficReportActivity::class.java)
        // Flight 1 must come prefilled with a scheduled arrival of yesterday at 08:30 and a
        // non-empty aircraft type. Neither field may be focusable, so neither can be edited.
        assertEquals("${LocalDate.now().minusDays(1)} 08:30", text(a, "sta"))
        assertTrue(text(a, "ac_type").isNotEmpty())
        assertFalse(a.findViewById<View>(R.id.sta).isFocusable || a.findViewById<View>(R.id.ac_type).isFocusable)
        // Text fields hold typed strings. The three time fields take the text that pickDateTime
        // returns, and that text becomes their expected value. Their minutes of 5, 6 and 7 keep
        // the three values apart.
        val values = mapOf("ac_reg" to "S2-AFA", "pax_jcl" to "8", "pax_ycl" to "141", "infant" to "2", "cargo" to "350",
            "mail" to "12", "secondSector_pax_jcl" to "1", "secondSector_pax_ycl" to "20", "secondSector_infant" to "0",
            "secondSector_cargo" to "40", "secondSector_mail" to "3", "parking_bay_no" to "B4", "bag_belt_no" to "5",
            "remarks" to "Late bags") + listOf("ata" to 5, "first_bag_send_time" to 6, "last_bag_send_time" to 7)
            .associate { (name, minute) -> name to pickDateTime(a, name, 4, 9, minute) }
        fill(a, values)
        // Spinner position 2 must read back after reopening as item id 3, one more than the
        // position.
        spinner(a, "secondSector_location_id").setSelection(2)
        takePhoto(a)
        // The log size is taken just before the save and passed to logSince, so the request checks
        // below refer to this save.
        val mark = backendQueue("backend.log").size
        val b = updateAndReopen(a)
        assertShown(b, values)
        assertEquals(3L, spinner(b, "secondSector_location_id").selectedItemId)
        // The save must post to the arrival traffic path ending in the flight id, 1 here.
        assertTrue(logSince(mark).contains("POST /api/reports/traffic/flight/arr/1"))
        // The photo is checked only through the log: the test waits until a GET for a
        // report-*.webp file under /uploads follows the mark.
        idleMainUntil { logSince(mark).any { it.matches(Regex("GET /uploads/report-.+\\.webp")) } }
    }

    @Test
    fun cleaningReportSavesAndReloads() {
        val a = open(2, "TA103", R.id.flightCleaningReport, UpdateArrivalFlightCleaningReportActivity::class.java)
        val values = mapOf("cleaning_staff_name" to "Crew Two", "total_cleaner" to "6", "cleaning_time_minutes" to "25",
            "reporting_time" to pickDateTime(a, "reporting_time", 5, 10, 15))
        fill(a, values)
        assertShown(updateAndReopen(a), values)
    }

    @Test
    fun equipmentReportSavesAndReloads() {
        val a = open(3, "BG201", R.id.flightEquipmentReport, UpdateArrivalFlightEquipmentReportActivity::class.java)
        // pax_step is picked. The seven equipment fields are typed by index, from "2024-03-06
        // 14:00" for belter_1 to "14:06" for other_equipment.
        val values = mapOf("total_wchr" to "3", "safety_cone" to "8", "pax_step" to pickDateTime(a, "pax_step", 6, 13, 40)) +
            listOf("belter_1", "belter_2", "high_loader_1", "high_loader_2", "ambu_lift", "ramp_coach", "other_equipment")
                .mapIndexed { i, name -> name to "2024-03-06 14:0$i" }
        fill(a, values)
        assertShown(updateAndReopen(a), values)
    }

    @Test
    fun manpowerReportPreselectsTheSavedStaff() {
        val a = open(4, "GW301", R.id.flightManpowerReport, UpdateArrivalFlightManpowerReportActivity::class.java)
        // Each staff spinner is set by position, and after reopening it must select item id
        // position + 1; for example, off_loading_supervisor at position 3 reads back as 3 + 1 = 4.
        val staff = mapOf("rcvn_staff" to 1, "off_loading_supervisor" to 3, "spl_handling_staff" to 4)
        staff.forEach { (name, position) -> spinner(a, name).setSelection(position) }
        val values = mapOf("total_helper" to "7", "bag_break_up_manpower" to "4")
        fill(a, values)
        val b = updateAndReopen(a)
        assertShown(b, values)
        staff.forEach { (name, position) -> assertEquals(name, position + 1L, spinner(b, name).selectedItemId) }
    }

    @Test
    fun reportScreensWithoutAFlightIdClose() {
        // Each of the ten arrival and departure screens gets only a flight_no extra. It must be
        // finishing once setup returns, and its simple name labels any failure.
        signIn()
        listOf(MenuArrivalFlightReportActivity::class.java, UpdateArrivalFlightTrafficReportActivity::class.java,
            UpdateArrivalFlightCleaningReportActivity::class.java, UpdateArrivalFlightEquipmentReportActivity::class.java,
            UpdateArrivalFlightManpowerReportActivity::class.java, MenuDepartureFlightReportActivity::class.java,
            UpdateDepartureFlightTrafficReportActivity::class.java, UpdateDepartureFlightGateFunctionActivity::class.java,
            UpdateDepartureFlightManpowerReportActivity::class.java, UpdateDepartureFlightOtherReportActivity::class.java
        ).forEach {
            val intent = Intent(RuntimeEnvironment.getApplication(), it).putExtra("flight_no", "TA101")
            assertTrue(it.simpleName, Robolectric.buildActivity(it, intent).setup().get().isFinishing)
        }
    }
}
