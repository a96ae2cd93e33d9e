/*
 * Shows the four ground-handling reports for one arrival flight, whose id comes from the launching
 * intent. onCreate checks the id and calls loadData, which starts four independent JSON requests
 * (basic, cleaning, equipment and manpower) and fills each section's views from whichever response
 * returns with status 200. The requests share the reportsLoaded counter, so the loader hides only
 * after all four callbacks have run. Staff and employee fields are filled by further lookups
 * through showStaffName and showGHEmployeeName, which update their views whenever those answers
 * arrive.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import net.torsalor.ghreport.utils.getIntWE
import net.torsalor.ghreport.utils.getStringWE
import net.torsalor.ghreport.utils.gone
import net.torsalor.ghreport.utils.visible

class ShowReportForArrivalFlightActivity : BaseActivity() {

    /**
     * Zero means "no valid flight": onCreate rejects it before any request is made.
     */
    private var flightId: Int = 0
    /**
     * Counts report callbacks that have finished, whatever their status, and is compared against
     * reportsCount to decide when to hide the loader.
     */
    private var reportsLoaded: Int = 0
    override var isScrollable: Boolean = true
    /**
     * Must equal the number of report requests started in loadData (four). A larger value would
     * leave the loader showing; a smaller one would hide it while requests are still pending.
     */
    private var reportsCount: Int = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_report_for_arrival_flight)

        try {
            // The `!!` throws when the intent has no extras. A missing key falls back to 0. Both
            // cases end in the catch block below.
            flightId = intent.extras!!.getInt("flight_id", 0)
            if (flightId == 0) {
                throw Exception("Invalid Flight")
            }
            loadData()
        } catch (e: Exception) {
            // Any exception thrown here, including one raised synchronously from loadData, closes
            // the screen instead of showing empty fields.
            onBackPressed()
        }
    }

    override fun loadData() {
        // The loader stays up until the last of the four report callbacks increments reportsLoaded
        // to reportsCount.
        showLoader()
        findViewById<TextView>(R.id.flight_id).text = flightId.toString()
        // Loading Basic Report
        json(
            httpGet("/reports/basic/flight/arr/$flightId"),
            false
        ) { _, response, result ->
            if (response.statusCode == 200) {
                // apply makes the parsed JSON object the receiver, so each bare getStringWE call
                // below reads a field of this report.
                result.get().obj().apply {
                    findViewById<TextView>(R.id.flight_no).text = getStringWE("flight_no")
                    findViewById<TextView>(R.id.flight_date).text = getStringWE("flight_date")
                    findViewById<TextView>(R.id.flight_time_skd).text = getStringWE("flight_time_skd")
                    findViewById<TextView>(R.id.flight_reg).text = getStringWE("flight_reg")
                    findViewById<TextView>(R.id.equipment).text = getStringWE("equipment")
                    findViewById<TextView>(R.id.ata).text = getStringWE("ata")
                    findViewById<TextView>(R.id.pax_j_class).text = getStringWE("pax_j_class")
                    findViewById<TextView>(R.id.pax_y_class).text = getStringWE("pax_y_class")
                    findViewById<TextView>(R.id.mail).text = getStringWE("mail")
                    findViewById<TextView>(R.id.cargo).text = getStringWE("cargo")
                    findViewById<TextView>(R.id.first_bag_send_time).text = getStringWE("first_bag_send_time")
                    findViewById<TextView>(R.id.last_bag_send_time).text = getStringWE("last_bag_send_time")
                    findViewById<TextView>(R.id.bay_no).text = getStringWE("bay_no")
                    findViewById<TextView>(R.id.bag_belt_no).text = getStringWE("bag_belt_no")
                    findViewById<TextView>(R.id.remarks).text = getStringWE("remarks")
                    // Starts a separate name lookup that is not counted in reportsLoaded, so the
                    // name may appear after the loader has hidden.
                    showGHEmployeeName(findViewById(R.id.basicReport_gh_employee), getIntWE("gh_employee_id"))

                    // A non-empty image field switches the section from the "No Image" text to the
                    // image view. An empty one does the reverse.
                    if (getStringWE("image").isNotEmpty()) {
                        findViewById<TextView>(R.id.imageText).gone()
                        findViewById<ImageView>(R.id.image).visible()
                        // Picasso shows the loading drawable while the download runs and the
                        // failure drawable if it fails. The callback leaves both outcomes to those
                        // drawables.
                        Picasso.get()
                            .load("https://reports.example/uploads/" + getString("image"))
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.failed_image_load)
                            .into(findViewById<ImageView>(R.id.image), object : Callback{
                                override fun onSuccess() { }
                                override fun onError(e: java.lang.Exception?) { }
                            })
                    } else {
                        findViewById<TextView>(R.id.imageText).run {
                            this.text = "No Image"
                        }
                        findViewById<ImageView>(R.id.image).gone()
                    }
                }
            }
            // Runs for non-200 responses too, so a failed report still counts. For example, if the
            // cleaning request returns 404, the other three plus this one still reach 4 and the
            // loader hides, with that section left unfilled.
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        // Loading Cleaning Report
        json(
            httpGet("/reports/cleaning/flight/arr/$flightId"),
            false
        ) { _, response, result ->
            if (response.statusCode == 200) {
                // Cleaning fields go into the cleaning section's views. The staff name is read
                // directly from the response rather than looked up by id.
                result.get().obj().apply {
                    findViewById<TextView>(R.id.supervisor_name).text = getStringWE("cleaning_staff_name")
                    findViewById<TextView>(R.id.reporting_time).text = getStringWE("reporting_time")
                    findViewById<TextView>(R.id.total_cleaner).text = getStringWE("total_cleaner")
                    findViewById<TextView>(R.id.cleaning_time_minutes).text = getStringWE("cleaning_time_minutes")
                    showGHEmployeeName(findViewById(R.id.cleaningReport_gh_employee), getIntWE("gh_employee_id"))
                }
            }
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        // Loading Equipment Report
        json(
            httpGet("/reports/equipment/flight/arr/$flightId"),
            false
        ) { _, response, result ->
            if (response.statusCode == 200) {
                // Each equipment field is copied as text into the view of the same name.
                result.get().obj().apply {
                    findViewById<TextView>(R.id.safety_cone).text = getStringWE("safety_cone")
                    findViewById<TextView>(R.id.pax_step).text = getStringWE("pax_step")
                    findViewById<TextView>(R.id.belter_1).text = getStringWE("belter_1")
                    findViewById<TextView>(R.id.belter_2).text = getStringWE("belter_2")
                    findViewById<TextView>(R.id.high_loader_1).text = getStringWE("high_loader_1")
                    findViewById<TextView>(R.id.high_loader_2).text = getStringWE("high_loader_2")
                    findViewById<TextView>(R.id.ambu_lift).text = getStringWE("ambu_lift")
                    findViewById<TextView>(R.id.ramp_coach).text = getStringWE("ramp_coach")
                    findViewById<TextView>(R.id.other_equipment).text = getStringWE("other_equipment")
                    showGHEmployeeName(findViewById(R.id.equipmentReport_gh_employee), getIntWE("gh_employee_id"))
                }
            }
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        // Loading Manpower Report
        json(
            httpGet("/reports/manpower/flight/arr/$flightId"),
            false
        ) { _, response, result ->
            if (response.statusCode == 200) {
                result.get().obj().apply {
                    // The raw staff id is shown first and is replaced by the name only if the
                    // lookup below succeeds.
                    findViewById<TextView>(R.id.rcvn_staff).text = getStringWE("rcvn_staff_id")
                    // These three lookups run in parallel. Each one writes only to its own view,
                    // so the order they finish in does not matter.
                    showStaffName(findViewById(R.id.rcvn_staff), getIntWE("rcvn_staff_id"))
                    showStaffName(findViewById(R.id.off_loading_supervisor), getIntWE("off_loading_supervisor_id"))
                    showStaffName(findViewById(R.id.spl_handling_staff), getIntWE("spl_handling_staff_id"))
                    findViewById<TextView>(R.id.total_helper).text = getStringWE("total_helper")
                    showGHEmployeeName(findViewById(R.id.manpowerReport_gh_employee), getIntWE("gh_employee_id"))
                }
            }
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }
    }

    /**
     * Looks up one staff member's name by id and writes it into the given view when the answer
     * comes back. A non-200 response leaves the view's current text unchanged.
     */
    private fun showStaffName(view: TextView, id: Int) {
        json(
            httpGet("/formData/getStaffName/$id"),
            false
        ) { _, response, result ->
            if(response.statusCode == 200){
                // Catches failures from result.get(), the object conversion or the name lookup, so
                // a bad response only logs a stack trace and keeps the earlier text.
                try {
                    view.text = result.get().obj().getStringWE("name")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Same pattern as showStaffName, but uses the ground-handling employee endpoint. Every report
     * section calls it with that report's gh_employee_id.
     */
    private fun showGHEmployeeName(view: TextView, id: Int) {
        json(
            httpGet("/formData/getGHEmployeeName/$id"),
            false
        ) { _, response, result ->
            if(response.statusCode == 200){
                try {
                    view.text = result.get().obj().getStringWE("name")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
