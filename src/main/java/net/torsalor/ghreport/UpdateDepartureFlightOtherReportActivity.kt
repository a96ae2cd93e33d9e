/*
 * Edits the departure "other" report for one flight. onCreate reads the flight id and number from
 * the launching intent, attaches date-time input to the two time fields, and calls loadData.
 * loadData fetches the report from /reports/other/flight/dep/{id} and copies each JSON key into
 * the input of the same name. The update button calls submitData, which posts every input's
 * current text back to the same path under the same keys. Both requests show the loader before
 * sending and hide it in their callbacks.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getStringWE
import net.torsalor.ghreport.utils.setAsDateTime

class UpdateDepartureFlightOtherReportActivity : BaseActivity() {
    override var isScrollable = true
    /**
     * Zero stands for "no flight" and is rejected in onCreate, so loadData and submitData are only
     * reached with a nonzero id.
     */
    private var flightId: Int = 0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_departure_flight_other_report)
        try {
            // The !! throws when the activity was started without extras. That exception and the
            // zero check below both land in the catch, which leaves the screen.
            flightId = intent.extras!!.getInt("flight_id", 0)
            if (flightId == 0) throw Exception("Invalid Flight")

            // flight_no is not checked; when it is absent, the string template prints "Flight No:
            // null".
            findViewById<TextView>(R.id.flightNo).text = "Flight No: ${intent.extras!!.getString("flight_no")}";

            val loadSheetSubmitTime = findViewById<TextInputEditText>(R.id.load_sheet_submit_time)
            setAsDateTime(loadSheetSubmitTime, this)

            val fltPushBackTime = findViewById<TextInputEditText>(R.id.flt_push_back_time)
            setAsDateTime(fltPushBackTime, this)


            // The report is requested before the update listener is attached, so submitData cannot
            // be wired up without a load having been started.
            loadData()
            findViewById<Button>(R.id.update).setOnClickListener { submitData() }
        } catch (e: Exception) {
            // Any failure during setup, such as a missing or zero id or a missing view, closes the
            // screen instead of showing an empty form.
            onBackPressed()
        }
    }


    public override fun loadData() {
        showLoader()
        // Only a 200 response fills the form; any other status leaves the fields as they were, and
        // the loader is still hidden below.
        httpGet("/reports/other/flight/dep/$flightId").json { request, response, result ->

            if (response.statusCode == 200) {
                val data = result.get().obj()
                // One try covers every setText, so an exception at one key stops filling the keys
                // after it. Fields already set keep their values, and the error is only printed.
                try {
                    findViewById<TextInputEditText>(R.id.total_wchr).setText(escapeNullWithEmpty(data.getStringWE("total_wchr")))
                    findViewById<TextInputEditText>(R.id.bag_make_up_manpower).setText(escapeNullWithEmpty(data.getStringWE("bag_make_up_manpower")))
                    findViewById<TextInputEditText>(R.id.load_sheet_submit_time).setText(escapeNullWithEmpty(data.getStringWE("load_sheet_submit_time")))
                    findViewById<TextInputEditText>(R.id.flt_push_back_time).setText(escapeNullWithEmpty(data.getStringWE("flt_push_back_time")))

                    findViewById<TextInputEditText>(R.id.total_ambu_lift).setText(escapeNullWithEmpty(data.getStringWE("total_ambu_lift")))
                    findViewById<TextInputEditText>(R.id.ambu_lift_used_time).setText(escapeNullWithEmpty(data.getStringWE("ambu_lift_used_time")))

                    findViewById<TextInputEditText>(R.id.total_gpu).setText(escapeNullWithEmpty(data.getStringWE("total_gpu")))
                    findViewById<TextInputEditText>(R.id.gpu_used_time).setText(escapeNullWithEmpty(data.getStringWE("gpu_used_time")))

                    findViewById<TextInputEditText>(R.id.total_acu).setText(escapeNullWithEmpty(data.getStringWE("total_acu")))
                    findViewById<TextInputEditText>(R.id.acu_used_time).setText(escapeNullWithEmpty(data.getStringWE("acu_used_time")))

                    findViewById<TextInputEditText>(R.id.total_asu).setText(escapeNullWithEmpty(data.getStringWE("total_asu")))
                    findViewById<TextInputEditText>(R.id.asu_used_time).setText(escapeNullWithEmpty(data.getStringWE("asu_used_time")))

                    findViewById<TextInputEditText>(R.id.total_belter).setText(escapeNullWithEmpty(data.getStringWE("total_belter")))
                    findViewById<TextInputEditText>(R.id.belter_used_time).setText(escapeNullWithEmpty(data.getStringWE("belter_used_time")))


                    // There are exactly two free-form equipment slots, each a name paired with a
                    // used time, stored under numbered keys.
                    findViewById<TextInputEditText>(R.id.other_equipment1_name).setText(escapeNullWithEmpty(data.getStringWE("other_equipment1_name")))
                    findViewById<TextInputEditText>(R.id.other_equipment1_used_time).setText(escapeNullWithEmpty(data.getStringWE("other_equipment1_used_time")))

                    findViewById<TextInputEditText>(R.id.other_equipment2_name).setText(escapeNullWithEmpty(data.getStringWE("other_equipment2_name")))
                    findViewById<TextInputEditText>(R.id.other_equipment2_used_time).setText(escapeNullWithEmpty(data.getStringWE("other_equipment2_used_time")))

                    findViewById<EditText>(R.id.note).setText(escapeNullWithEmpty(data.getStringWE("note")))


                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // This runs after the status check, so the loader closes for both success and error
            // statuses.
            hideLoader()
        }

    }

    /**
     * Every key here matches a key read in loadData, so a saved value reloads into the same field.
     * Each value is the field's text at click time, empty fields included. The response body is
     * read raw and ignored except for hiding the loader: there is no status check and no reload of
     * the form.
     */
    override fun submitData() {
        showLoader()

        httpPost("/reports/other/flight/dep/$flightId",
                listOf("total_wchr" to findViewById<TextInputEditText>(R.id.total_wchr).text,
                        "bag_make_up_manpower" to findViewById<TextInputEditText>(R.id.bag_make_up_manpower).text,
                        "load_sheet_submit_time" to findViewById<TextInputEditText>(R.id.load_sheet_submit_time).text,
                        "flt_push_back_time" to findViewById<TextInputEditText>(R.id.flt_push_back_time).text,
                        "total_ambu_lift" to findViewById<TextInputEditText>(R.id.total_ambu_lift).text,
                        "ambu_lift_used_time" to findViewById<TextInputEditText>(R.id.ambu_lift_used_time).text,
                        "total_gpu" to findViewById<TextInputEditText>(R.id.total_gpu).text,
                        "gpu_used_time" to findViewById<TextInputEditText>(R.id.gpu_used_time).text,
                        "total_acu" to findViewById<TextInputEditText>(R.id.total_acu).text,
                        "acu_used_time" to findViewById<TextInputEditText>(R.id.acu_used_time).text,
                        "total_asu" to findViewById<TextInputEditText>(R.id.total_asu).text,
                        "asu_used_time" to findViewById<TextInputEditText>(R.id.asu_used_time).text,
                        "total_belter" to findViewById<TextInputEditText>(R.id.total_belter).text,
                        "belter_used_time" to findViewById<TextInputEditText>(R.id.belter_used_time).text,
                        "other_equipment1_name" to findViewById<TextInputEditText>(R.id.other_equipment1_name).text,
                        "other_equipment1_used_time" to findViewById<TextInputEditText>(R.id.other_equipment1_used_time).text,
                        "other_equipment2_name" to findViewById<TextInputEditText>(R.id.other_equipment2_name).text,
                        "other_equipment2_used_time" to findViewById<TextInputEditText>(R.id.other_equipment2_used_time).text,
                        "note" to findViewById<EditText>(R.id.note).text
                )
        ).raw { request, response, result -> hideLoader() }
    }


}
