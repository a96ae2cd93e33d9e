/*
 * Menu for one arrival flight: onCreate reads flight_id and flight_no from the launching intent.
 * Each of the four report buttons opens its update screen through goWithFlight, which passes both
 * values on under the same keys.
 */
package net.torsalor.ghreport

import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_menu_arrival_flight_report.*

class MenuArrivalFlightReportActivity : BaseActivity() {

    override var showSubtitle = false
    private var flightId = 0
    private var flightNo = ""
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_arrival_flight_report)

        try {
            // A missing extras bundle, a zero or absent id, or a null flight_no all land in the
            // catch, which calls onBackPressed; the listeners below are still set afterwards.
            flightId = intent.extras.getInt("flight_id", 0)
            if (flightId == 0) {
                throw Exception("Invalid Flight")
            }
            flightNo = intent.extras.getString("flight_no")
        } catch (e: Exception) {
            onBackPressed()
        }
        flightTrafficReport.setOnClickListener {
            goWithFlight(UpdateArrivalFlightTrafficReportActivity::class.java)
        }
        flightCleaningReport.setOnClickListener {
            goWithFlight(UpdateArrivalFlightCleaningReportActivity::class.java)
        }
        flightEquipmentReport.setOnClickListener {
            goWithFlight(UpdateArrivalFlightEquipmentReportActivity::class.java)
        }
        flightManpowerReport.setOnClickListener {
            goWithFlight(UpdateArrivalFlightManpowerReportActivity::class.java)
        }
    }

    private fun goWithFlight(cls: Class<*>) {
        val intent = Intent(this, cls)
        intent.putExtra("flight_id", flightId)
        intent.putExtra("flight_no", flightNo)
        go(intent)
    }


}
