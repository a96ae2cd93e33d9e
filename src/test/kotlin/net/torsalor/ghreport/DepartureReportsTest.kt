/*
 * Tests the departure report screens the same way as the arrival ones: open a screen from the
 * departure report menu for one flight, enter values, save, reopen and compare. The traffic test
 * also follows the save into the request log and the photo upload. It then opens the departure
 * report view for the same flight and checks that it shows the picked departure time. The manpower
 * and other-report tests build their many field names and values by index.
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DepartureReportsTest {
    /**
     * Fixes the menu to the departure one; everything else is passed through to
     * ReportSteps.openFromMenu.
     */
    private fun <T : Activity> open(flightId: Int, flightNo: String, button: Int, screen: Class<T>) =
        ReportSteps.openFromMenu(MenuDepartureFlightReportActivity::class.java, flightId, flightNo, button, screen)

    @Test
    fun trafficReportSavesAtdSecondSectorAndPhoto() {
        val a = open(5, "TA102", R.id.flightTrafficReport, UpdateDepartureFlightTrafficReportActivity::class.java)
        // Flight 5 must come prefilled with a scheduled departure of yesterday at 11:00 and a
        // non-empty aircraft type. Both fields must be unfocusable.
        assertEquals("${LocalDate.now().minusDays(1)} 11:00", text(a, "std"))
        assertTrue(text(a, "ac_type").isNotEmpty())
        assertFalse(a.findViewById<View>(R.id.std).isFocusable || a.findViewById<View>(R.id.ac_type).isFocusable)
        // The picked text is kept apart from the map because the report view opened at the end
        // must show it too.
        val atd = pickDateTime(a, "atd", 4, 11, 20)
        val values = mapOf("atd" to atd, "ac_reg" to "S2-AFB", "pax_jcl" to "10", "pax_ycl" to "150", "infant" to "1",
            "cargo" to "500", "mail" to "9", "secondSector_pax_jcl" to "2", "secondSector_pax_ycl" to "30",
            "secondSector_infant" to "1", "secondSector_cargo" to "60", "secondSector_mail" to "4", "remarks" to "Pushed late",
            "pla" to "3", "plu" to "1")
        fill(a, values)
        spinner(a, "secondSector_location_id").setSelection(3)
        takePhoto(a)
        val mark = backendQueue("backend.log").size
        val b = updateAndReopen(a)
        assertShown(b, values)
        // Position 3 reads back as item id 4, one more than the position, as in every spinner
        // check here.
        assertEquals(4L, spinner(b, "secondSector_location_id").selectedItemId)
        // The log size is taken just before the save, so this check and the photo wait below refer
        // to this save only. The post path ends in the flight id, 5.
        assertTrue(logSince(mark).contains("POST /api/reports/traffic/flight/dep/5"))
        idleMainUntil { logSince(mark).any { it.matches(Regex("GET /uploads/report-.+\\.webp")) } }
        // A separate screen, given only flight_id 5, must show the departure time that was saved.
        val shown = ReportSteps.open(ShowReportForDepartureFlightActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ShowReportForDepartureFlightActivity::class.java).putExtra("flight_id", 5))
        assertEquals(atd, text(shown, "atd"))
    }

    @Test
    fun gateFunctionReportPreselectsTheSavedStaff() {
        val a = open(6, "TA104", R.id.flightGateFunctionReport, UpdateDepartureFlightGateFunctionActivity::class.java)
        // Nothing is typed in this test, so the only compared values are the two picked times.
        val values = mapOf("boarding_man_reporting_time" to pickDateTime(a, "boarding_man_reporting_time", 5, 14, 30),
            "bab_man_reporting_time" to pickDateTime(a, "bab_man_reporting_time", 5, 14, 45))
        // Positions 2 and 4 must read back as item ids 3 and 5.
        spinner(a, "boarding_man_staff_id").setSelection(2)
        spinner(a, "bab_man_staff_id").setSelection(4)
        val b = updateAndReopen(a)
        assertShown(b, values)
        assertEquals(3L, spinner(b, "boarding_man_staff_id").selectedItemId)
        assertEquals(5L, spinner(b, "bab_man_staff_id").selectedItemId)
    }

    @Test
    fun manpowerReportSavesCounterStaffTimesAndPax() {
        val a = open(7, "BG202", R.id.flightManpowerReport, UpdateDepartureFlightManpowerReportActivity::class.java)
        // There are thirteen spinners, each named with a _staff_id suffix, and their positions
        // cycle through i % 5. For example, counter_man1_staff_id is the sixth entry (i = 5), so
        // it gets position 0, and counter_man8 (i = 12) gets position 2.
        val staff = (listOf("loading_supervisor", "counter_supervisor", "paging_man", "pcu_man", "spl_handling") +
            (1..8).map { "counter_man$it" }).mapIndexed { i, name -> "${name}_staff_id" to i % 5 }.toMap()
        staff.forEach { (name, position) -> spinner(a, name).setSelection(position) }
        // Checked pax run from 10 to 80. Start times 2 to 8 are typed as "2024-03-06 06:02" to
        // "06:08", and only counter_man1 goes through the picker.
        val values = (1..8).associate { "counter_man${it}_total_checked_pax" to "${it * 10}" } +
            (2..8).associate { "counter_man${it}_start_time" to "2024-03-06 06:0$it" } +
            mapOf("counter_man1_start_time" to pickDateTime(a, "counter_man1_start_time", 6, 6, 1))
        fill(a, values)
        val b = updateAndReopen(a)
        assertShown(b, values)
        // Every staff spinner must read back with item id position + 1.
        staff.forEach { (name, position) -> assertEquals(name, position + 1L, spinner(b, name).selectedItemId) }
    }

    @Test
    fun otherReportSavesAndReloads() {
        val a = open(8, "GW302", R.id.flightOtherReport, UpdateDepartureFlightOtherReportActivity::class.java)
        // The seven totals get "1" to "7" by index. Each used-time field gets its base name's
        // length plus " min", so "ambu_lift" gives "9 min" and "other_equipment1" gives "16 min".
        // Two times are picked.
        val values = listOf("total_wchr", "bag_make_up_manpower", "total_ambu_lift", "total_gpu", "total_acu", "total_asu",
            "total_belter").mapIndexed { i, name -> name to "${i + 1}" }.toMap() +
            listOf("ambu_lift", "gpu", "acu", "asu", "belter", "other_equipment1", "other_equipment2")
                .associate { "${it}_used_time" to "${it.length} min" } +
            mapOf("other_equipment1_name" to "Tug", "other_equipment2_name" to "Water cart", "note" to "All fine",
                "load_sheet_submit_time" to pickDateTime(a, "load_sheet_submit_time", 7, 8, 10),
                "flt_push_back_time" to pickDateTime(a, "flt_push_back_time", 7, 8, 35))
        fill(a, values)
        assertShown(updateAndReopen(a), values)
    }
}
