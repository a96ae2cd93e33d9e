/*
 * Main menu screen: each button hands a target activity to the inherited go, while the two
 * flight-report buttons first run selectFlightGo. That method shows a dialog with a spinner and
 * requests the arrival or departure flights from yesterday to tomorrow. On a 200 reply it swaps
 * the spinner for a list built by DialogFlightsAdapter with the report menu class; on any other
 * reply it shows a connection dialog. The report button depends on a stored carrier id, and logout
 * starts hidden.
 */
package net.torsalor.ghreport

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window

import kotlinx.android.synthetic.main.activity_menu.*
import kotlinx.android.synthetic.main.dialog_choose_flight.view.*

import net.torsalor.ghreport.adapters.DialogFlightsAdapter
import net.torsalor.ghreport.utils.gone
import net.torsalor.ghreport.utils.isNetworkAvailable
import net.torsalor.ghreport.utils.showCantEstablishConnectionDialog
import net.torsalor.ghreport.utils.showConnectToInternetDialog
import net.torsalor.ghreport.utils.showNoDataFoundDialog
import net.torsalor.ghreport.utils.visible

class MenuActivity : BaseActivity() {

    override var showSubtitle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        myFlights.setOnClickListener {
            go(FlightsActivity::class.java)
        }
        summeryAndRequisition.setOnClickListener {
            go(MenuSummeryAndRequisitionActivity::class.java)
        }
        arrFlightReport.setOnClickListener {
            // The "arr" string serves twice in selectFlightGo: as a segment of the request path
            // and as the key choosing which create screen the dialog's create button opens.
            selectFlightGo(MenuArrivalFlightReportActivity::class.java, "arr")
        }
        depFlightReport.setOnClickListener {
            selectFlightGo(MenuDepartureFlightReportActivity::class.java, "dep")
        }
        showReport.setOnClickListener {
            go(ShowReportActivity::class.java)
        }
        newsAndNotification.setOnClickListener {
            go(NotificationActivity::class.java)
        }
        // Only a stored carrier id of exactly 1 keeps the report button; a missing key reads as 0
        // and hides it.
        if (prefs.getInt("CARRIER_ID", 0) != 1) {
            gone(showReport)
        }


        logout.setOnClickListener { logout() }

        gone(logout)

        // Lets links in the footer text respond to taps.
        footerText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Puts the fully qualified name of extraClass under the "class" extra before launching cls.
     */
    fun go(cls: Class<*>, extraClass: Class<*>) {
        val intent = Intent(this, cls)
        intent.putExtra("class", extraClass.name)
        go(intent)
    }

    private fun selectFlightGo(cls: Class<*>, type: String) {
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_choose_flight, null)
        // The spinner shows until a 200 reply arrives, when it and the list swap visibility.
        visible(dialogLayout.content_progress)
        gone(dialogLayout.recyclerView)
        dialogLayout.recyclerView.layoutManager = LinearLayoutManager(this)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside taps don't close it; only the cancel button closes it.
        dialog.setCancelable(false)
        dialog.setContentView(dialogLayout)
        dialog.show()
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialogLayout.cancel.setOnClickListener { dialog.dismiss() }
        dialogLayout.createFlight.setOnClickListener {
            // Any type other than "dep" or "arr" makes this button do nothing.
            if (type == "dep")
                go(CreateDepartureFlightActivity::class.java)
            else if (type == "arr")
                go(CreateArrivalFlightActivity::class.java)
        }



        httpGet("/flights/$type/all/yesterday-today-tomorrow").json { _, response, result ->
            if (response.statusCode == 200) {
                val json = result.get().array()

                dialogLayout.recyclerView.adapter = DialogFlightsAdapter(this, type, json, cls)
                gone(dialogLayout.content_progress)
                visible(dialogLayout.recyclerView)
                // With an empty array the dialog stays open over an empty list, and a no-data
                // dialog appears as well.
                if (json.length() < 1) {
                    showNoDataFoundDialog(this)
                }
            } else {
                // On a non-200 reply the spinner keeps running; the message depends on whether a
                // network is reachable.
                if (isNetworkAvailable(this))
                    showCantEstablishConnectionDialog(this)
                else
                    showConnectToInternetDialog(this)
            }
        }
    }


}
