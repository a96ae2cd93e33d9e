/*
 * Shows and edits the arrival equipment report for one flight. onCreate reads the flight id and
 * number from the launching intent, then loadData fetches the report and fills the form, and the
 * update button sends the form back through submitData. Both requests use the same path built from
 * flightId, and each shows the loader before it starts and hides it in its callback. Any failure
 * during setup closes the screen.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import android.widget.TextView
import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.getStringWE
import net.torsalor.ghreport.utils.setAsDateTime

class UpdateArrivalFlightEquipmentReportActivity : BaseActivity() {
    override var isScrollable: Boolean = true
    /**
     * A value of 0 means no valid flight. onCreate must set it before loadData or submitData build
     * their request path.
     */
    private var flightId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_arrival_flight_equipment_report)
        try {
            // If the intent has no extras, calling getInt throws, and the catch below handles
            // that. A missing "flight_id" extra falls back to 0.
            flightId = intent.extras.getInt("flight_id", 0);
            // Throwing here sends an unusable id to the same exit as any other setup error.
            if (flightId == 0) {
                throw Exception("Invalid Flight")
            }
            val flightNo = findViewById<TextView>(R.id.flightNo)
            flightNo.text = "Flight No: ${intent.extras.getString("flight_no")}"
            // This runs after flightId is set, so the GET path holds the real id.
            loadData()
            val btnUpdate = findViewById<Button>(R.id.update)
            btnUpdate.setOnClickListener {
                submitData()
            }
            // Only these eight time fields get setAsDateTime. total_wchr and safety_cone stay
            // plain inputs.
            findViewById<TextInputEditText>(R.id.pax_step).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.belter_1).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.belter_2).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.high_loader_1).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.high_loader_2).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.ambu_lift).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.ramp_coach).setAsDateTime(this)
            findViewById<TextInputEditText>(R.id.other_equipment).setAsDateTime(this)
        } catch (e: Exception) {
            // Any exception above, including missing extras, leaves the screen instead of showing
            // an empty form.
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader();
        httpGet("/reports/equipment/flight/arr/$flightId").json { request, response, result ->
            if (response.statusCode == 200) {
                val jsonBody = result.get().obj()
                // If a field throws, the trace is printed and the remaining fields are not set.
                // Fields set before the failure keep their new text.
                try {
                    // These two fields take getStringWE directly, without the escapeNullWithEmpty
                    // step used for the eight time fields.
                    findViewById<TextInputEditText>(R.id.total_wchr)
                            .setText(jsonBody.getStringWE("total_wchr"))
                    findViewById<TextInputEditText>(R.id.safety_cone)
                            .setText(jsonBody.getStringWE("safety_cone"))
                    findViewById<TextInputEditText>(R.id.pax_step)
                            .setText(jsonBody.getStringWE("pax_step").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.belter_1)
                            .setText(jsonBody.getStringWE("belter_1").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.belter_2)
                            .setText(jsonBody.getStringWE("belter_2").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.high_loader_1)
                            .setText(jsonBody.getStringWE("high_loader_1").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.high_loader_2)
                            .setText(jsonBody.getStringWE("high_loader_2").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.ambu_lift)
                            .setText(jsonBody.getStringWE("ambu_lift").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.ramp_coach)
                            .setText(jsonBody.getStringWE("ramp_coach").escapeNullWithEmpty())
                    findViewById<TextInputEditText>(R.id.other_equipment)
                            .setText(jsonBody.getStringWE("other_equipment").escapeNullWithEmpty())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            hideLoader()
        }
    }

    override fun submitData() {
        showLoader();
        val endpoint = "/reports/equipment/flight/arr/$flightId"
        // These keys match the ones loadData reads, so a report loaded and then submitted
        // unchanged returns the same names and values.
        val params = listOf(
                "total_wchr" to findViewById<TextInputEditText>(R.id.total_wchr).text,
                "safety_cone" to findViewById<TextInputEditText>(R.id.safety_cone).text,
                "pax_step" to findViewById<TextInputEditText>(R.id.pax_step).text,
                "belter_1" to findViewById<TextInputEditText>(R.id.belter_1).text,
                "belter_2" to findViewById<TextInputEditText>(R.id.belter_2).text,
                "high_loader_1" to findViewById<TextInputEditText>(R.id.high_loader_1).text,
                "high_loader_2" to findViewById<TextInputEditText>(R.id.high_loader_2).text,
                "ambu_lift" to findViewById<TextInputEditText>(R.id.ambu_lift).text,
                "ramp_coach" to findViewById<TextInputEditText>(R.id.ramp_coach).text,
                "other_equipment" to findViewById<TextInputEditText>(R.id.other_equipment).text
        )
        // The raw callback only hides the loader. The response status and body are not read.
        httpPost(endpoint, params)
                .raw { request, response, result ->
                    hideLoader()
                }
    }
}
