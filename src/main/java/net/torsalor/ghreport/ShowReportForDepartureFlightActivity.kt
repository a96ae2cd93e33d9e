/*
 * Shows the five departure-flight reports for one flight id taken from the launching intent, and
 * leaves the screen when that id is missing or zero. onCreate checks the id and then calls
 * loadData, which shows the loader and sends five separate GET requests, one per report type; each
 * response fills its own section of the layout. Many fields arrive as numeric ids, so the private
 * show*Name helpers send one more request per id and write the returned name into the given
 * TextView when it arrives. The reportsCount and reportsLoaded fields are shared by the five
 * report callbacks so the loader is hidden only after all of them have answered.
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

class ShowReportForDepartureFlightActivity : BaseActivity() {
    override var isScrollable = true

    /**
     * Zero means no flight was chosen; onCreate rejects it before any request is sent.
     */
    private var flightId = 0

    /**
     * Must equal the number of report requests loadData sends (basic, gate function, manpower,
     * traffic, other); adding or removing a report request means changing this value or the loader
     * is never hidden.
     */
    private var reportsCount: Int = 5
    /**
     * Raised once by each report callback, whatever its status code; the name lookups never touch
     * it.
     */
    private var reportsLoaded:Int = 0

    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_report_for_departure_flight)

        // Any exception thrown while reading the id or starting loadData ends in the catch below,
        // so the screen closes rather than staying on an empty layout.
        try{
            // Get Flight id
            flightId = intent.extras.getInt("flight_id", 0)
            // getInt falls back to 0 when the key is absent, so a missing extra and an explicit 0
            // are both treated as an invalid flight.
            if(flightId == 0){
                throw Exception("Invalid Flight")
            }
            loadData()
        }catch(e:Exception){
            // Leaves the activity instead of showing a report with no flight behind it.
            onBackPressed()
        }
    }

    override fun loadData(){
        // The loader stays up until the last of the five report callbacks below has run.
        showLoader()

        val flightIdTextView:TextView = findViewById(R.id.flight_id)
        // The id comes from the intent and is shown at once, before any response arrives.
        flightIdTextView.text = flightId.toString()

        //Load Basic Report
        httpGet("/reports/basic/flight/dep/${flightId}").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                // The body of a 200 response is read as one JSON object holding the fields of this
                // report.
                val data = result.get().obj()

                // Set Registration
                val registrationInfo:TextView = findViewById(R.id.ac_reg)
                registrationInfo.text = getStringWE(data, "ac_reg")

                // Set Destination
                val destination:TextView = findViewById(R.id.destination)
                // Only the destination id is stored in the report, so its name is filled in later
                // by a separate lookup request.
                showLocationName(destination, getIntWE(data, "destination_id"))

                // Set AC Type
                val acType:TextView = findViewById(R.id.ac_type)
                acType.text = getStringWE(data, "ac_type")

                // Set STD
                val std:TextView = findViewById(R.id.std)
                std.text = getStringWE(data, "std")

                // Show Employee Name Related to this Report
                val reportEmployee:TextView = findViewById(R.id.basicReport_gh_employee)
                // Each report carries the id of the employee who filed it; the name is resolved by
                // its own request, so this line may fill in after the loader is hidden.
                showGHEmployeeName(reportEmployee, getIntWE(data, "gh_employee_id"))
            }
            // The counter rises even when the status is not 200, so a report that is missing on
            // the server still lets the loader go. For example, if basic returns 404 and the other
            // four return 200, the count still reaches 5 on whichever callback finishes last.
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        //Load Gate Function Report
        httpGet("/reports/gateFunction/flight/dep/$flightId").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                val data = result.get().obj()

                // Set Boarding Manpower
                val boardingManStaff:TextView = findViewById(R.id.boarding_man_staff)
                // Staff fields hold ids; showStaffName replaces the text with the staff name once
                // that lookup answers.
                showStaffName(boardingManStaff, getIntWE(data, "boarding_man_staff_id"))

                // Set Boarding Reporting Time
                val boardingManReportingTime:TextView = findViewById(R.id.boarding_man_reporting_time)
                boardingManReportingTime.text = getStringWE(data, "boarding_man_reporting_time")


                // Set Bab Manpower
                val babManStaff:TextView = findViewById(R.id.bab_man_staff)
                showStaffName(babManStaff, getIntWE(data, "bab_man_staff_id"))

                // Set Bab Reporting Time
                val babManReportingTime:TextView = findViewById(R.id.bab_man_reporting_time)
                babManReportingTime.text = getStringWE(data, "bab_man_reporting_time")

                // Show Employee Name Related to this Report
                val reportEmployee:TextView = findViewById(R.id.gateFunctionReport_gh_employee)
                showGHEmployeeName(reportEmployee, getIntWE(data, "gh_employee_id"))
            }
            // Same completion count as the basic report; the order in which the five callbacks
            // finish does not matter, only that all five run.
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        //Load Manpower Report
        httpGet("/reports/manpower/flight/dep/$flightId").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                val data = result.get().obj()

                // Set Loading Supervisor Staff
                val loadingSupervisorStaff:TextView = findViewById(R.id.loading_supervisor_staff)
                // This report alone starts twelve name lookups: eleven staff ids (two supervisors,
                // six counter men, paging, PCU and special handling) plus the report's employee
                // id.
                showStaffName(loadingSupervisorStaff, getIntWE(data, "loading_supervisor_staff_id"))

                // Set Counter Supervisor Staff
                val counterSupervisorStaff:TextView = findViewById(R.id.counter_supervisor_staff)
                showStaffName(counterSupervisorStaff, getIntWE(data, "counter_supervisor_staff_id"))

                // Set Counter Man1 Staff
                val counterMan1Staff:TextView = findViewById(R.id.counter_man1_staff)
                showStaffName(counterMan1Staff, getIntWE(data, "counter_man1_staff_id"))

                // Set Counter Man1 Start Time
                val counterMan1StartTime:TextView = findViewById(R.id.counter_man1_start_time)
                // Times and passenger totals are shown exactly as the server sends them, with no
                // parsing or formatting.
                counterMan1StartTime.text = getStringWE(data, "counter_man1_start_time")

                // Set Counter Man1 Total Checked Pax
                val counterMan1TotalCheckedPax:TextView = findViewById(R.id.counter_man1_total_checked_pax)
                counterMan1TotalCheckedPax.text = getStringWE(data, "counter_man1_total_checked_pax")


                // Set Counter Man2 Staff
                val counterMan2Staff:TextView = findViewById(R.id.counter_man2_staff)
                showStaffName(counterMan2Staff, getIntWE(data, "counter_man2_staff_id"))

                // Set Counter Man2 Start Time
                val counterMan2StartTime:TextView = findViewById(R.id.counter_man2_start_time)
                counterMan2StartTime.text = getStringWE(data, "counter_man2_start_time")

                // Set Counter Man2 Total Checked Pax
                val counterMan2TotalCheckedPax:TextView = findViewById(R.id.counter_man2_total_checked_pax)
                counterMan2TotalCheckedPax.text = getStringWE(data, "counter_man2_total_checked_pax")


                // Set Counter Man3 Staff
                val counterMan3Staff:TextView = findViewById(R.id.counter_man3_staff)
                showStaffName(counterMan3Staff, getIntWE(data, "counter_man3_staff_id"))

                // Set Counter Man3 Start Time
                val counterMan3StartTime:TextView = findViewById(R.id.counter_man3_start_time)
                counterMan3StartTime.text = getStringWE(data, "counter_man3_start_time")

                // Set Counter Man3 Total Checked Pax
                val counterMan3TotalCheckedPax:TextView = findViewById(R.id.counter_man3_total_checked_pax)
                counterMan3TotalCheckedPax.text = getStringWE(data, "counter_man3_total_checked_pax")


                // Set Counter Man4 Staff
                val counterMan4Staff:TextView = findViewById(R.id.counter_man4_staff)
                showStaffName(counterMan4Staff, getIntWE(data, "counter_man4_staff_id"))

                // Set Counter Man4 Start Time
                val counterMan4StartTime:TextView = findViewById(R.id.counter_man4_start_time)
                counterMan4StartTime.text = getStringWE(data, "counter_man4_start_time")

                // Set Counter Man4 Total Checked Pax
                val counterMan4TotalCheckedPax:TextView = findViewById(R.id.counter_man4_total_checked_pax)
                counterMan4TotalCheckedPax.text = getStringWE(data, "counter_man4_total_checked_pax")


                // Set Counter Man5 Staff
                val counterMan5Staff:TextView = findViewById(R.id.counter_man5_staff)
                showStaffName(counterMan5Staff, getIntWE(data, "counter_man5_staff_id"))

                // Set Counter Man5 Start Time
                val counterMan5StartTime:TextView = findViewById(R.id.counter_man5_start_time)
                counterMan5StartTime.text = getStringWE(data, "counter_man5_start_time")

                // Set Counter Man5 Total Checked Pax
                val counterMan5TotalCheckedPax:TextView = findViewById(R.id.counter_man5_total_checked_pax)
                counterMan5TotalCheckedPax.text = getStringWE(data, "counter_man5_total_checked_pax")


                // Set Counter Man6 Staff
                val counterMan6Staff:TextView = findViewById(R.id.counter_man6_staff)
                showStaffName(counterMan6Staff, getIntWE(data, "counter_man6_staff_id"))

                // Set Counter Man6 Start Time
                val counterMan6StartTime:TextView = findViewById(R.id.counter_man6_start_time)
                counterMan6StartTime.text = getStringWE(data, "counter_man6_start_time")

                // Set Counter Man6 Total Checked Pax
                val counterMan6TotalCheckedPax:TextView = findViewById(R.id.counter_man6_total_checked_pax)
                counterMan6TotalCheckedPax.text = getStringWE(data, "counter_man6_total_checked_pax")


                // Set Paging Man Staff
                val pagingMan:TextView = findViewById(R.id.paging_man_staff)
                showStaffName(pagingMan, getIntWE(data, "paging_man_staff_id"))

                // Set PCU Man Staff
                val pcuMan:TextView = findViewById(R.id.pcu_man_staff)
                showStaffName(pcuMan, getIntWE(data, "pcu_man_staff_id"))

                // Set Special Handling Staff
                val splHandlingStaff:TextView = findViewById(R.id.spl_handling_staff)
                showStaffName(splHandlingStaff, getIntWE(data, "spl_handling_staff_id"))

                // Show Employee Name Related to this Report
                val reportEmployee:TextView = findViewById(R.id.manpowerReport_gh_employee)
                showGHEmployeeName(reportEmployee, getIntWE(data, "gh_employee_id"))
            }
            // Counted like the other reports, even though the twelve name lookups started above
            // may still be pending.
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        // Load Traffic Report
        httpGet("/reports/traffic/flight/dep/$flightId").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                val data = result.get().obj()

                // Set Counter Open Time
                val counterOpenTime:TextView = findViewById(R.id.counter_open_time)
                counterOpenTime.text = getStringWE(data, "counter_open_time")

                // Set Flt Check in Row
                val fltCheckInRow:TextView = findViewById(R.id.flt_check_in_row)
                // The check-in row is stored as an id and turned into a name by
                // showCheckInRowName.
                showCheckInRowName(fltCheckInRow, getIntWE(data, "flt_check_in_row"))

                // Set Sub Location
                val subLocation:TextView = findViewById(R.id.sub_location)
                // The sub-location id is resolved by its own lookup request in the same way.
                showSubLocationName(subLocation, getIntWE(data, "sub_location_id"))


                // Set Book Load Pax JCL
                val bookLoadPaxJC:TextView = findViewById(R.id.book_load_pax_jcl)
                // Booked and travelled passenger counts are split into JCL and YCL values and
                // shown as received strings.
                bookLoadPaxJC.text = getStringWE(data, "book_load_pax_jcl")

                // Set Book Load Pax YCL
                val bookLoadPaxYC:TextView = findViewById(R.id.book_load_pax_ycl)
                bookLoadPaxYC.text = getStringWE(data, "book_load_pax_ycl")


                // Set Traveled Pax JCL
                val traveledPaxJC:TextView = findViewById(R.id.traveled_pax_jcl)
                traveledPaxJC.text = getStringWE(data, "traveled_pax_jcl")

                // Set Traveled Pax YCL
                val traveledPaxYC:TextView = findViewById(R.id.traveled_pax_ycl)
                traveledPaxYC.text = getStringWE(data, "traveled_pax_ycl")

                // Set Cargo
                val cargo:TextView = findViewById(R.id.cargo)
                cargo.text = getStringWE(data, "cargo")

                // Set Mail
                val mail:TextView = findViewById(R.id.mail)
                mail.text = getStringWE(data, "mail")

                // Set Atd
                val atd:TextView = findViewById(R.id.atd)
                atd.text = getStringWE(data, "atd")

                // Show Employee Name Related to this Report
                val reportEmployee:TextView = findViewById(R.id.trafficReport_gh_employee)
                showGHEmployeeName(reportEmployee, getIntWE(data, "gh_employee_id"))

                // Show Image
                val imageText:TextView = findViewById(R.id.imageText)
                val imageView:ImageView = findViewById(R.id.image)
                // An empty image value means nothing was uploaded, so the text placeholder is
                // shown instead of the image view.
                if(getStringWE(data, "image").isNotEmpty()){
                    imageText.gone()
                    imageView.visible()
                    // The file name is appended to the uploads path. Picasso shows the loading
                    // drawable while fetching and the failure drawable if the load fails; both
                    // callback methods are empty, so the result is not reported anywhere else.
                    Picasso.get().load("https://ghreport.example/uploads/${data.getString("image")}").placeholder(R.drawable.loading).error(R.drawable.failed_image_load).into(imageView, object :Callback{
                        override fun onError(e: Exception?) { }
                        override fun onSuccess() {}
                    })
                }else{
                    // This text is set only on the no-image branch; on the image branch the label
                    // is hidden instead.
                    imageText.text = "No Image"
                    imageView.gone()
                }
            }
            // Counted like the other reports; the image may still be loading after the loader is
            // hidden.
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }

        // Load Other Report
        httpGet("/reports/other/flight/dep/$flightId").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                val data = result.get().obj()

                // Set Bag Make Up Manpower
                val bagMakeUpManpower:TextView = findViewById(R.id.bag_make_up_manpower)
                bagMakeUpManpower.text = getStringWE(data, "bag_make_up_manpower")

                // Set Bag Break Up Manpower
                val bagBreakUpManpower:TextView = findViewById(R.id.bag_break_up_manpower)
                bagBreakUpManpower.text = getStringWE(data, "bag_break_up_manpower")

                // Set Flt Push Back Time
                val fltPushBackTime:TextView = findViewById(R.id.flt_push_back_time)
                // The push-back time is shown as the server sends it.
                fltPushBackTime.text = getStringWE(data, "flt_push_back_time")

                // Show Employee Name Related to this Report
                val reportEmployee:TextView = findViewById(R.id.otherReport_gh_employee)
                showGHEmployeeName(reportEmployee, getIntWE(data, "gh_employee_id"))
            }
            // Fifth and last report callback in the order the requests are sent, but not
            // necessarily the last to finish, so it uses the same equality check as the others.
            reportsLoaded++
            if(reportsLoaded == reportsCount){
                hideLoader()
            }
        }
    }

    /**
     * Each name helper follows the same pattern: one GET for the id, and on a 200 response the
     * view's text becomes the "name" field. A parse or read error is only printed, leaving the
     * view's earlier text in place, and a non-200 response changes nothing. The helpers never
     * update reportsLoaded. The request is sent even when the id is 0.
     */
    private fun showCheckInRowName(view: TextView, id:Int){
        httpGet("/formData/getCheckInRowName/$id").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                try{view.text = getStringWE(result.get().obj(), "name") }catch (e:Exception){e.printStackTrace()}
            }
        }
    }

    /**
     * Resolves a sub-location id for the traffic report using the same request-and-fill pattern as
     * showCheckInRowName.
     */
    private fun showSubLocationName(view: TextView, id:Int){
        httpGet("/formData/getSubLocationName/$id").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                try{view.text = getStringWE(result.get().obj(), "name") }catch (e:Exception){e.printStackTrace()}
            }
        }
    }

    /**
     * Resolves the destination id of the basic report into a location name.
     */
    private fun showLocationName(view: TextView, id:Int){
        httpGet("/formData/getLocationName/$id").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                try{view.text = getStringWE(result.get().obj(), "name") }catch (e:Exception){e.printStackTrace()}
            }
        }
    }

    /**
     * Called for every staff id in the gate function and manpower reports, so a single screen can
     * start many of these requests at once.
     */
    private fun showStaffName(view: TextView, id: Int){
        httpGet("/formData/getStaffName/$id").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                try{view.text = getStringWE(result.get().obj(), "name") }catch (e:Exception){e.printStackTrace()}
            }
        }
    }

    /**
     * Called once by each of the five reports to show the employee who filed it.
     */
    private fun showGHEmployeeName(view:TextView, id:Int){
        httpGet("/formData/getGHEmployeeName/$id").json {_, httpResponse, result ->
            if(httpResponse.statusCode == 200){
                try{view.text = getStringWE(result.get().obj(), "name") }catch (e:Exception){e.printStackTrace()}
            }
        }
    }
}
