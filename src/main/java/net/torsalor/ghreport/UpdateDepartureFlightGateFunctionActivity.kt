/*
 * Shows and edits the departure gate-function report for one flight, which holds two reporting
 * times and two staff picks. onCreate reads the flight id, turns both time fields into date-time
 * pickers and wires the update button, then calls loadData to fill the form from the server. The
 * first staff spinner fetches the staff list and passes it on to the second, and it is kept in
 * staffs for reuse. submitData posts all four values back to the same report URL.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import android.widget.TextView
import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.setAsDateTime
import org.json.JSONArray

class UpdateDepartureFlightGateFunctionActivity : BaseActivity(), ActivityWithOnlineSpinner {

    override var fieldsLoaded = 0
    override var totalFieldsCount=2
    private var flightId = 0
    override var isScrollable = true

    // Staff list fetched once and shared by both staff spinners
    var staffs : JSONArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_departure_flight_gate_function)

        // A missing extras bundle or a flight_id of 0 (the default when the key is absent) throws
        // here, and onBackPressed then leaves the screen.
        try {
            flightId = intent.extras!!.getInt("flight_id", 0)
            if (flightId == 0)
                throw Exception("Invalid Flight")

            findViewById<TextView>(R.id.flightNo).text = "Flight No: ${intent.extras!!.getString("flight_no")}"
            setAsDateTime(findViewById<TextInputEditText>(R.id.boarding_man_reporting_time), this)
            setAsDateTime(findViewById<TextInputEditText>(R.id.bab_man_reporting_time), this)
            loadData()
            findViewById<Button>(R.id.update).setOnClickListener {
                submitData()
            }
        } catch (e : Exception) {
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()
        httpGet("/reports/gateFunction/flight/dep/$flightId").json { request, response, result ->
            if(response.statusCode == 200) {
                val report = result.get().obj()
                // A missing key makes getString throw, which is only logged so the staff spinners
                // below still load.
                try {
                    findViewById<TextInputEditText>(R.id.boarding_man_reporting_time).setText(escapeNullWithEmpty(report.getString("boarding_man_reporting_time")))
                    findViewById<TextInputEditText>(R.id.bab_man_reporting_time).setText(escapeNullWithEmpty(report.getString("bab_man_reporting_time")))
                } catch (e : Exception) {
                    e.printStackTrace()
                }

                try {
                    // A list cached by an earlier call is handed to both spinners, so no request
                    // is made and the loader is hidden at once.
                    if (staffs != null) {
                        findViewById<OnlineSpinner>(R.id.boarding_man_staff_id).load(this,
                                staffs!!,
                                report.getIntWE("boarding_man_staff_id"))
                        findViewById<OnlineSpinner>(R.id.bab_man_staff_id).load(this,
                                staffs!!, report.getIntWE("bab_man_staff_id"))
                        hideLoader()
                    } else {
                        // With no cached list, only this spinner fetches it, and its callback
                        // caches the list and feeds the second spinner.
                        findViewById<OnlineSpinner>(R.id.boarding_man_staff_id).load(this,
                                httpGet("/formData/staffs"),
                                report.getIntWE("boarding_man_staff_id")) {
                            this.staffs = it
                            findViewById<OnlineSpinner>(R.id.bab_man_staff_id).load(this, it,
                                    report.getIntWE("bab_man_staff_id"))
                        }
                    }
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            } else {
                findViewById<OnlineSpinner>(R.id.boarding_man_staff_id).load(this, httpGet("/formData/staffs")) {
                    this.staffs = it
                    findViewById<OnlineSpinner>(R.id.bab_man_staff_id).load(this, it)
                }
            }
        }
    }

    override fun submitData() {
        showLoader()
        val url = "/reports/gateFunction/flight/dep/$flightId"
        // The same URL serves both load and save, and the loader is hidden whatever the response
        // status.
        httpPost(url, listOf(
                "boarding_man_staff_id" to findViewById<OnlineSpinner>(R.id.boarding_man_staff_id).selectedItemId,
                "boarding_man_reporting_time" to findViewById<TextInputEditText>(R.id.boarding_man_reporting_time).text,
                "bab_man_staff_id" to findViewById<OnlineSpinner>(R.id.bab_man_staff_id).selectedItemId,
                "bab_man_reporting_time" to findViewById<TextInputEditText>(R.id.bab_man_reporting_time).text
        )).raw { request, response, result ->
            hideLoader()
        }
    }
}
