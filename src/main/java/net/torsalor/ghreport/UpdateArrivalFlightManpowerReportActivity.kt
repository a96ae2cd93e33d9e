/*
 * Shows and edits the arrival manpower report for one flight: three staff pickers plus the helper
 * and bag break-up counts. onCreate reads the flight id from the intent, and loadData fetches the
 * saved report and the staff list. The update button calls submitData, which posts the fields back
 * to the same report path. The staff list is cached in staffs, so the three OnlineSpinner fields
 * share one fetch.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import android.widget.TextView
import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.getStringWE
import org.json.JSONArray

class UpdateArrivalFlightManpowerReportActivity : BaseActivity(), ActivityWithOnlineSpinner {

    private var flightId = 0
    /**
     * Staff list from /formData/staffs; null until the first spinner's load callback stores it,
     * after which loadData reuses it instead of requesting it again.
     */
    var staffs: JSONArray? = null

    override var isScrollable = true

    override var fieldsLoaded = 0
    /**
     * Three, matching the three OnlineSpinner staff fields on this screen.
     */
    override var totalFieldsCount = 3


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_arrival_flight_manpower_report)

        try {
            // A missing extras bundle or a missing flight_id both give 0, which the next line
            // rejects; the catch then leaves through onBackPressed, so no request runs with flight
            // id 0.
            flightId = intent.extras?.getInt("flight_id") ?: 0
            if (flightId == 0) throw Exception("Invalid Flight")
            findViewById<TextView>(R.id.flightNo).text = "Flight No: ${intent.extras?.getString("flight_no")}"
            loadData()
            findViewById<Button>(R.id.update).setOnClickListener {
                submitData()
            }
        } catch (exception: Exception) {
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()
        // A 200 status means a report exists, so its values and selected staff ids prefill the
        // form; any other status loads the spinners with no preselected staff.
        httpGet("/reports/manpower/flight/arr/$flightId").json { _, response, result ->
            if (response.statusCode == 200) {
                val flight = result.get().obj()
                try {
                    findViewById<TextInputEditText>(R.id.total_helper).setText(flight.getStringWE("total_helper"))
                    findViewById<TextInputEditText>(R.id.bag_break_up_manpower).setText(flight.getStringWE("bag_break_up_manpower"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    // Reuse the staff list if it was already fetched, otherwise fetch it first
                    staffs?.let {
                        findViewById<OnlineSpinner>(R.id.rcvn_staff).load(this@UpdateArrivalFlightManpowerReportActivity,
                            it, flight.getIntWE("rcvn_staff_id"))
                        findViewById<OnlineSpinner>(R.id.off_loading_supervisor).load(this@UpdateArrivalFlightManpowerReportActivity,
                            it, flight.getIntWE("off_loading_supervisor_id"))
                        findViewById<OnlineSpinner>(R.id.spl_handling_staff).load(this@UpdateArrivalFlightManpowerReportActivity,
                            it, flight.getIntWE("spl_handling_staff_id"))
                        hideLoader()
                    } ?: run {
                        showLoader()
                        // Only this spinner fetches the list; its callback caches it and passes
                        // the same array to the other two, so one request fills all three.
                        findViewById<OnlineSpinner>(R.id.rcvn_staff).load(this@UpdateArrivalFlightManpowerReportActivity,
                            httpGet("/formData/staffs"), flight.getIntWE("rcvn_staff_id"), callback = {
                                staffs = it
                                findViewById<OnlineSpinner>(R.id.off_loading_supervisor).load(this@UpdateArrivalFlightManpowerReportActivity,
                                    it, flight.getIntWE("off_loading_supervisor_id"))
                                findViewById<OnlineSpinner>(R.id.spl_handling_staff).load(this@UpdateArrivalFlightManpowerReportActivity,
                                    it, flight.getIntWE("spl_handling_staff_id"))
                            })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // Same single-fetch chaining as above, but with no selected ids, so each spinner
                // keeps its default selection.
                findViewById<OnlineSpinner>(R.id.rcvn_staff).load(this@UpdateArrivalFlightManpowerReportActivity,
                    httpGet("/formData/staffs"), callback = {
                        staffs = it
                        findViewById<OnlineSpinner>(R.id.off_loading_supervisor).load(this@UpdateArrivalFlightManpowerReportActivity, it)
                        findViewById<OnlineSpinner>(R.id.spl_handling_staff).load(this@UpdateArrivalFlightManpowerReportActivity, it)
                    })
            }
        }
    }

    override fun submitData() {
        showLoader()
        // The spinners send their selectedItemId, and the text fields send their text as entered.
        val data = listOf(
            "rcvn_staff_id" to findViewById<OnlineSpinner>(R.id.rcvn_staff).selectedItemId,
            "off_loading_supervisor_id" to findViewById<OnlineSpinner>(R.id.off_loading_supervisor).selectedItemId,
            "spl_handling_staff_id" to findViewById<OnlineSpinner>(R.id.spl_handling_staff).selectedItemId,
            "total_helper" to findViewById<TextInputEditText>(R.id.total_helper).text,
                    "bag_break_up_manpower" to findViewById<TextInputEditText>(R.id.bag_break_up_manpower).text
        )
        // Same path that loadData reads with GET; here it is written with POST.
        val url = "/reports/manpower/flight/arr/$flightId"
        // The response is not inspected, and the loader is hidden whatever the outcome.
        httpPost(uri = url, params = data).raw { _, _, _ ->
            hideLoader()
        }
    }

}
