/*
 * Lets the user edit the cleaning report of one arrival flight, chosen by the flight_id extra.
 * onCreate checks the id, then loadData fills the four form fields from the server. The update
 * button sends the fields back through submitData, and both calls use the same report path built
 * from flightId.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import android.widget.TextView

import net.torsalor.ghreport.utils.escapeNullWithEmpty
import net.torsalor.ghreport.utils.setAsDateTime

class UpdateArrivalFlightCleaningReportActivity : BaseActivity() {
    private var flightId: Int = 0;

    override var isScrollable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_arrival_flight_cleaning_report);

        // A missing or zero flight_id, or any other exception during setup, closes the screen
        // through onBackPressed.
        try {
            flightId = intent.extras.getInt("flight_id", 0);
            if(flightId == 0)
                throw Exception("Invalid Flight");

            findViewById<TextView>(R.id.flightNo).text = "Flight No: ${intent.extras.getString("flight_no")}"
            loadData();

            findViewById<Button>(R.id.update).setOnClickListener { view -> submitData() }

            setAsDateTime(findViewById(R.id.reporting_time), this);
        } catch (e: Exception){
            onBackPressed()
        }
    }

    override fun loadData() {
        showLoader()
        httpGet("/reports/cleaning/flight/arr/$flightId").json { _, response, result ->

            if(response.statusCode == 200) {

                val report = result.get().obj();

                // getString throws when a key is absent, so fields after the first missing key are
                // not filled, while earlier ones keep their values.
                try {
                    findViewById<TextInputEditText>(R.id.cleaning_staff_name).setText( escapeNullWithEmpty(report.getString("cleaning_staff_name")) )
                    findViewById<TextInputEditText>(R.id.total_cleaner).setText( escapeNullWithEmpty(report.getString("total_cleaner")) )
                    findViewById<TextInputEditText>(R.id.cleaning_time_minutes).setText( escapeNullWithEmpty(report.getString("cleaning_time_minutes")) )
                    findViewById<TextInputEditText>(R.id.reporting_time).setText( escapeNullWithEmpty(report.getString("reporting_time")) )
                } catch(e: Exception) {
                    e.printStackTrace();
                }

            }
            // Runs for every status, so a failed load still leaves the form usable.
            hideLoader()
        }
    }

    override fun submitData() {

        showLoader()

        val url = "/reports/cleaning/flight/arr/$flightId"

        val params = listOf(
            "cleaning_staff_name" to findViewById<TextInputEditText>(R.id.cleaning_staff_name).text,
            "total_cleaner" to findViewById<TextInputEditText>(R.id.total_cleaner).text,
            "cleaning_time_minutes" to findViewById<TextInputEditText>(R.id.cleaning_time_minutes).text,
            "reporting_time" to findViewById<TextInputEditText>(R.id.reporting_time).text
        );

        // The response is not inspected; the loader is hidden whether the update succeeded or not.
        httpPost(url, params).raw { _, response, result ->
            hideLoader();
        }
    }
}
