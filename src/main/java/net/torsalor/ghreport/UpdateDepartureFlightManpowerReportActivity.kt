/*
 * Loads, shows and saves the departure manpower report for one flight: which staff fill thirteen
 * roles, plus a start time and a checked-passenger count for each of eight counter staff. onCreate
 * reads the flight id and starts loadData, which fetches the saved report and fills the text
 * fields and spinners. The update button calls submitData, which posts every field back to the
 * same path. The staff list for the spinners is fetched through the first spinner and kept in
 * staffs, so later loadData runs that find a saved report reuse it. showLoader starts both
 * requests; in loadData, hideLoader is called only when the kept list is reused.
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

/**
 * Overrides the three properties of ActivityWithOnlineSpinner and the loadData and submitData
 * methods.
 */
class UpdateDepartureFlightManpowerReportActivity : BaseActivity(), ActivityWithOnlineSpinner {

    /**
     * Set once in onCreate from the intent, and 0 means no usable flight. Both the GET and the
     * POST paths end with this value, so flight 57 gives /reports/manpower/flight/dep/57.
     */
    private var flightId = 0
    /**
     * Staff list shared by all thirteen spinners. It is null until the first staff fetch succeeds
     * and is assigned in that success callback before the other spinners read it with !!.
     */
    var staffs:JSONArray? = null

    /**
     * Starts at 0 and is not changed anywhere in this class.
     */
    override var fieldsLoaded: Int = 0
    /**
     * Equals the number of OnlineSpinner views this screen loads: loading and counter supervisors,
     * eight counter staff, paging, pcu_man and spl_handling, so 1 + 1 + 8 + 3 = 13.
     */
    override var totalFieldsCount: Int = 13
    override var isScrollable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_departure_flight_manpower_report)
        // Any exception in the setup below lands in the catch and closes the screen, including the
        // one thrown on purpose for an invalid flight.
        try {
            // getInt returns the default 0 when the key is absent, so a missing extra and an
            // explicit 0 are both rejected by the check below.
            flightId = intent.extras.getInt("flight_id", 0)
            // Thrown before loadData, so no report request is started for flight 0.
            if (flightId==0) {
                throw Exception("Invalid Flight")
            }
            val tvFlightNo  = findViewById<TextView>(R.id.flightNo)
            // Used only as a label; flight_no is not sent with the report.
            tvFlightNo.text = "Flight No: "+intent.extras.getString("flight_no")

            // The report request starts before the date-time fields and the click listener are set
            // up. The fields it fills are looked up by id, so they must exist in the layout set
            // above.
            loadData()
            // Only the eight start-time fields get setAsDateTime; the total_checked_pax fields
            // stay plain text inputs.
            setAsDateTime(findViewById(R.id.counter_man1_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man2_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man3_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man4_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man5_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man6_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man7_start_time), this)
            setAsDateTime(findViewById(R.id.counter_man8_start_time), this)

            // submitData reads the field values as they are at the moment of the tap.
            findViewById<Button>(R.id.update).setOnClickListener {
                submitData()
            }
        } catch (e: Exception) {
            // Leaves the screen instead of showing a form that has no flight to save to.
            onBackPressed()
        }
    }


    /**
     * load data
     */
    override fun loadData() {
        showLoader()
        // Only status 200 counts as a saved report. Any other status goes to the else branch,
        // which leaves the text fields untouched.
        httpGet("/reports/manpower/flight/dep/"+flightId).json { _, response, result ->
            if (response.statusCode == 200) {
                // data is the report object. The spinner success callback below also captures it
                // to read each saved staff id.
                val data = result.get().obj()
                // All sixteen text fields share one try. getString throws when a key is absent, so
                // one missing key stops every field after it in this block, while the spinner
                // block below still runs. For example, if counter_man5_start_time is missing, men
                // 1 to 4 get their times, and times 5 to 8 plus all pax counts stay unchanged.
                try {
                    //////texts
                    findViewById<TextInputEditText>(R.id.counter_man1_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man1_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man2_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man2_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man3_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man3_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man4_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man4_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man5_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man5_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man6_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man6_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man7_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man7_start_time")))
                    findViewById<TextInputEditText>(R.id.counter_man8_start_time)
                            .setText(escapeNullWithEmpty(data.getString("counter_man8_start_time")))


                    // The pax counts are set as text from JSON strings and are posted back as text
                    // by submitData.
                    findViewById<TextInputEditText>(R.id.counter_man1_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man1_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man2_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man2_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man3_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man3_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man4_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man4_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man5_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man5_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man6_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man6_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man7_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man7_total_checked_pax")))
                    findViewById<TextInputEditText>(R.id.counter_man8_total_checked_pax)
                            .setText(escapeNullWithEmpty(data.getString("counter_man8_total_checked_pax")))

                } catch (e: Exception) {
                    // The exception is only printed, and the screen keeps whatever was filled
                    // before it.
                    e.printStackTrace()
                }
                //reuse the staffs list if already loaded, otherwise fetch it once with the first spinner
                try {
                    // When a kept list exists, each spinner loads from it with its saved id
                    // preselected, and the loader is hidden right after.
                    if (staffs != null) {
                        /////////spinners
                        findViewById<OnlineSpinner>(R.id.loading_supervisor_staff_id)
                                .load(this, staffs!!, getIntWE(data, "loading_supervisor_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_supervisor_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_supervisor_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man1_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man1_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man2_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man2_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man3_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man3_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man4_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man4_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man5_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man5_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man6_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man6_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man7_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man7_staff_id"))
                        findViewById<OnlineSpinner>(R.id.counter_man8_staff_id)
                                .load(this, staffs!!, getIntWE(data, "counter_man8_staff_id"))
                        findViewById<OnlineSpinner>(R.id.paging_man_staff_id)
                                .load(this, staffs!!, getIntWE(data, "paging_man_staff_id"))
                        findViewById<OnlineSpinner>(R.id.pcu_man_staff_id)
                                .load(this, staffs!!, getIntWE(data, "pcu_man_staff_id"))
                        findViewById<OnlineSpinner>(R.id.spl_handling_staff_id)
                                .load(this, staffs!!, getIntWE(data, "spl_handling_staff_id"))
                        /////////spinners
                        hideLoader()
                    } else {
                        // On a first load this spinner fetches /formData/staffs itself and
                        // preselects its saved id. The other twelve load in its success callback
                        // because they need the fetched list.
                        findViewById<OnlineSpinner>(R.id.loading_supervisor_staff_id)
                                .load(this,
                                httpGet("/formData/staffs"),
                                getIntWE(data, "loading_supervisor_staff_id"),
                                success = { fetched ->
                                    run {
                                        // Must be assigned before the loads below, which read it
                                        // with !!. It also makes the next loadData with a saved
                                        // report take the kept-list path.
                                        staffs = fetched
                                        //////////spinners
                                        findViewById<OnlineSpinner>(R.id.counter_supervisor_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_supervisor_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man1_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man1_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man2_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man2_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man3_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man3_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man4_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man4_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man5_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man5_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man6_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man6_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man7_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man7_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.counter_man8_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "counter_man8_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.paging_man_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "paging_man_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.pcu_man_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "pcu_man_staff_id"))
                                        findViewById<OnlineSpinner>(R.id.spl_handling_staff_id)
                                                .load(this, staffs!!, getIntWE(data, "spl_handling_staff_id"))
                                        /////////spinners
                                    }
                                }
                        )
                    }
                } catch (e: Exception) {
                    // Only printed; any spinners not yet loaded when it was thrown stay unloaded.
                    e.printStackTrace()
                }
            } else {
                //no saved report: fill the spinners without a selection
                findViewById<OnlineSpinner>(R.id.loading_supervisor_staff_id)
                        .load(this,
                        httpGet("/formData/staffs"),
                        success = { fetched ->
                            run {
                                // Kept here too, but this branch never checks staffs first, so
                                // every non-200 load fetches the staff list again.
                                staffs = fetched
                                //////////spinners
                                findViewById<OnlineSpinner>(R.id.counter_supervisor_staff_id).load(this, staffs!!)
                                // Loaded without a saved id, since there is no report to take one
                                // from.
                                findViewById<OnlineSpinner>(R.id.counter_man1_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man2_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man3_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man4_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man5_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man6_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man7_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.counter_man8_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.paging_man_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.pcu_man_staff_id).load(this, staffs!!)
                                findViewById<OnlineSpinner>(R.id.spl_handling_staff_id).load(this, staffs!!)
                                /////////spinners
                            }
                        }
                )
            }
        }
    }

    /**
     * Sends the form to the same path it was loaded from, so flight 57 posts to
     * /reports/manpower/flight/dep/57. It sends 29 pairs: 13 spinner ids, 8 start times and 8 pax
     * counts.
     */
    override fun submitData() {
        // The loader is hidden again only in the raw callback below.
        showLoader()
        // Values are read from the views when this runs. For text fields the field's text object
        // is passed as it is, so httpPost decides how it becomes a request value. The raw callback
        // ignores the response and the result, so the loader is hidden whether the post succeeds
        // or fails, and nothing else reports the outcome.
        httpPost(
                "/reports/manpower/flight/dep/"+flightId,
                listOf(
                        "loading_supervisor_staff_id" to findViewById<OnlineSpinner>(R.id.loading_supervisor_staff_id).selectedItemId ,
                        "counter_supervisor_staff_id" to findViewById<OnlineSpinner>(R.id.counter_supervisor_staff_id).selectedItemId,
                        "counter_man1_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man1_staff_id).selectedItemId,
                        "counter_man2_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man2_staff_id).selectedItemId,
                        "counter_man3_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man3_staff_id).selectedItemId,
                        "counter_man4_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man4_staff_id).selectedItemId,
                        "counter_man5_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man5_staff_id).selectedItemId,
                        "counter_man6_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man6_staff_id).selectedItemId,
                        "counter_man7_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man7_staff_id).selectedItemId,
                        "counter_man8_staff_id" to findViewById<OnlineSpinner>(R.id.counter_man8_staff_id).selectedItemId,
                        "paging_man_staff_id" to findViewById<OnlineSpinner>(R.id.paging_man_staff_id).selectedItemId,
                        "pcu_man_staff_id" to findViewById<OnlineSpinner>(R.id.pcu_man_staff_id).selectedItemId,
                        "spl_handling_staff_id" to findViewById<OnlineSpinner>(R.id.spl_handling_staff_id).selectedItemId,


                        "counter_man1_start_time" to findViewById<TextInputEditText>(R.id.counter_man1_start_time).text,
                        "counter_man2_start_time" to findViewById<TextInputEditText>(R.id.counter_man2_start_time).text,
                        "counter_man3_start_time" to findViewById<TextInputEditText>(R.id.counter_man3_start_time).text,
                        "counter_man4_start_time" to findViewById<TextInputEditText>(R.id.counter_man4_start_time).text,
                        "counter_man5_start_time" to findViewById<TextInputEditText>(R.id.counter_man5_start_time).text,
                        "counter_man6_start_time" to findViewById<TextInputEditText>(R.id.counter_man6_start_time).text,
                        "counter_man7_start_time" to findViewById<TextInputEditText>(R.id.counter_man7_start_time).text,
                        "counter_man8_start_time" to findViewById<TextInputEditText>(R.id.counter_man8_start_time).text,

                        "counter_man1_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man1_total_checked_pax).text,
                        "counter_man2_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man2_total_checked_pax).text,
                        "counter_man3_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man3_total_checked_pax).text,
                        "counter_man4_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man4_total_checked_pax).text,
                        "counter_man5_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man5_total_checked_pax).text,
                        "counter_man6_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man6_total_checked_pax).text,
                        "counter_man7_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man7_total_checked_pax).text,
                        "counter_man8_total_checked_pax" to findViewById<TextInputEditText>(R.id.counter_man8_total_checked_pax).text

                )
        ).raw {  _, _, _ ->
            hideLoader()
        }
    }
}
