/*
 * Lets the user pick an arrival or departure flight for one of four summary or requisition
 * screens, or create a new flight. Each of the four cards calls selectFlightGo with a target
 * activity class and a direction string, "arr" or "dep". selectFlightGo opens a dialog with a
 * spinner and requests that direction's flights over a three-day window. A 200 response replaces
 * the spinner with a list. The direction string picks both the request path and which
 * create-flight screen the dialog's create button opens.
 */
package net.torsalor.ghreport

import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import net.torsalor.ghreport.adapters.DialogFlightsAdapter
import net.torsalor.ghreport.utils.gone
import net.torsalor.ghreport.utils.isNetworkAvailable
import net.torsalor.ghreport.utils.showCantEstablishConnectionDialog
import net.torsalor.ghreport.utils.showConnectToInternetDialog
import net.torsalor.ghreport.utils.showNoDataFoundDialog
import net.torsalor.ghreport.utils.visible

class MenuSummeryAndRequisitionActivity : BaseActivity() {

    override var showSubtitle: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_summery_and_requisition)

        val arrSummery = findViewById<CardView>(R.id.arrSummery)
        arrSummery.setOnClickListener {
            // Each card passes the screen to open once a flight is picked, along with its
            // direction string.
            selectFlightGo(UpdateArrivalFlightSummeryActivity::class.java,"arr")
        }

        val arrRequisition = findViewById<CardView>(R.id.arrRequisition)
        arrRequisition.setOnClickListener {
            selectFlightGo(UpdateArrivalFlightRequisitionActivity::class.java,"arr")
        }

        val depSummery = findViewById<CardView>(R.id.depSummery)
        depSummery.setOnClickListener {
            selectFlightGo(UpdateDepartureFlightSummeryActivity::class.java,"dep")
        }

        val depRequisition = findViewById<CardView>(R.id.depRequisition)
        depRequisition.setOnClickListener {
            selectFlightGo(UpdateDepartureFlightRequisitionActivity::class.java,"dep")
        }

    }

    /**
     * cls is not started here; it and type go to DialogFlightsAdapter. If type is not "arr" or
     * "dep", the server is still queried, but the create button does nothing.
     */
    private fun selectFlightGo(cls : Class<*>,type : String) {
        val inflater = LayoutInflater.from(this)
        val dialogLayout = inflater.inflate(R.layout.dialog_choose_flight, null)

        val loader : ProgressBar = dialogLayout.findViewById(R.id.content_progress)
        // The spinner shows and the list is hidden until the response comes back. The layout
        // manager is set now so the adapter can be attached later from the callback.
        loader.visible()
        val recyclerView = dialogLayout.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.gone()
        recyclerView.layoutManager = LinearLayoutManager(this)

        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Because the dialog cannot be cancelled, back presses and touches outside it do not close
        // it; only the cancel button does.
        dialog.setCancelable(false)
        dialog.setContentView(dialogLayout)
        dialog.show()
        // This sets the dialog window to full screen width, with height wrapping the list.
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val cancel = dialogLayout.findViewById<Button>(R.id.cancel);
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        val createFlight = dialogLayout.findViewById<Button>(R.id.createFlight);
        // The dialog stays open after this button starts the create screen.
        createFlight.setOnClickListener {
            if(type == "dep") {
                go(CreateDepartureFlightActivity::class.java)
            } else if(type == "arr") {
                go(CreateArrivalFlightActivity::class.java)
            }
        }

        // For example, type "dep" requests /flights/dep/all/yesterday-today-tomorrow.
        httpGet("/flights/$type/all/yesterday-today-tomorrow").json { request, response, result ->
            when (response.statusCode) {
                200 -> {
                    val flightData = result.get().array()

                    // The adapter gets this activity, the direction and the target class, so a
                    // tapped row can open cls for that flight.
                    recyclerView.adapter = DialogFlightsAdapter(this,type, flightData,cls)

                    loader.gone()
                    recyclerView.visible()

                    // An empty array still swaps the spinner for the empty list before showing the
                    // no-data dialog.
                    if(flightData.length() < 1) {
                        showNoDataFoundDialog()
                    }
                }
                else -> {
                    // On any non-200 status the network check picks the message: a connection is
                    // present but the server failed, or there is no internet at all. The spinner
                    // stays visible.
                    if(isNetworkAvailable()) {
                        showCantEstablishConnectionDialog()
                    } else {
                        showConnectToInternetDialog()
                    }
                }
            }
        }
    }

}
