/*
 * Presents a form for creating an arrival flight and posts what the user entered to /flights/arr
 * when the create button is pressed. In onCreate it sets up the date field and loads four
 * server-backed spinners while a loader is shown. Only the origin spinner requests
 * /formData/locations, and both destination spinners are filled from its result. submitData shows
 * the loader again until the POST callback runs.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.widget.Button
import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner
import net.torsalor.ghreport.utils.setAsDate

class CreateArrivalFlightActivity: BaseActivity(), ActivityWithOnlineSpinner {
    /**
     * Tracks how many spinners have finished loading. The total of 4 matches the four
     * OnlineSpinner fields loaded in onCreate, so adding or removing a spinner means changing
     * totalFieldsCount too.
     */
    override var fieldsLoaded = 0
    override var totalFieldsCount = 4

    override var isScrollable: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_arrival_flight)

        showLoader()
        findViewById<TextInputEditText>(R.id.flight_date).setAsDate(this)
        findViewById<OnlineSpinner>(R.id.flight_code_id).load(this, httpGet("/formData/myFlightCodes"))

        // The loaded locations are reused for both destination spinners
        findViewById<OnlineSpinner>(R.id.origin_station_id)
                .load(
                        this,
                        httpGet("/formData/locations")
                ) {
                    // The destination spinners stay empty until the origin request returns,
                    // because their loads start only inside this callback.
                    findViewById<OnlineSpinner>(R.id.destination1_id).load(this, it)
                    findViewById<OnlineSpinner>(R.id.destination2_id).load(this, it)
                }

        findViewById<Button>(R.id.create).setOnClickListener { submitData() }
    }

    override fun submitData() {
        showLoader()
        // shift and shifting_time_span are always sent as 0, and each spinner contributes its
        // selectedItemId. The raw callback ignores request, response and result and only hides the
        // loader.
        httpPost(
                "/flights/arr",
                listOf(
                        "flight_date" to findViewById<TextInputEditText>(R.id.flight_date).text,
                        "shift" to 0,
                        "shifting_time_span" to 0,
                        "flight_no" to findViewById<TextInputEditText>(R.id.flight_no).text,
                        "flight_time_skd" to findViewById<TextInputEditText>(R.id.flight_time_skd).text,
                        "flight_code_id" to findViewById<OnlineSpinner>(R.id.flight_code_id).selectedItemId,
                        "origin_station" to findViewById<OnlineSpinner>(R.id.origin_station_id).selectedItemId,
                        "destination1" to findViewById<OnlineSpinner>(R.id.destination1_id).selectedItemId,
                        "destination2" to findViewById<OnlineSpinner>(R.id.destination2_id).selectedItemId
                )
        ).raw { request, response, result -> hideLoader() }
    }
}
