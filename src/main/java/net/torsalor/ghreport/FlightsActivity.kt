/*
 * Shows the flights for one of four days (yesterday through two days ahead), as either departures
 * or arrivals, in a scrolling list. onCreate works out the four dates, labels the date strip,
 * loads today's departures and wires the date and type buttons. Every date tap or type change goes
 * through onClickFilterByDate, which asks retrieveAll for data and then restyles the date strip.
 * retrieveAll hides the list, shows the spinner and sends the request; its callback either fills
 * the RecyclerView or shows a dialog. The handlers share currentFlightType and latestRequest.
 */
package net.torsalor.ghreport

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.github.thunder413.datetimeutils.DateTimeUtils

import java.util.Date
import java.util.concurrent.TimeUnit

import net.torsalor.ghreport.adapters.FlightsAdapter
import net.torsalor.ghreport.utils.getCurrentTime
import net.torsalor.ghreport.utils.isNetworkAvailable
import net.torsalor.ghreport.utils.showCantEstablishConnectionDialog
import net.torsalor.ghreport.utils.showConnectToInternetDialog
import net.torsalor.ghreport.utils.showNoDataFoundDialog

class FlightsActivity : BaseActivity() {
    /**
     * Only "dep" or "arr" is ever assigned here; the value becomes a path segment of the request
     * and is also handed to FlightsAdapter.
     */
    var currentFlightType = "dep"
    /** Counts retrieveAll calls, so only the latest request's answer fills the list. */
    private var latestRequest = 0
    /**
     * Assigned in onCreate before any click listener exists, so onClickFilterByDate can always
     * read it.
     */
    lateinit var filterByDateActiveBG: Drawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flights)
        title = "Flights Info"

        // The dates are fixed once, in onCreate, by adding whole days in milliseconds to the
        // current time, so date1 is the same clock time yesterday and date4 is two days ahead.
        val date1 = Date(getCurrentTime() - TimeUnit.DAYS.toMillis(1))
        val date2 = Date(getCurrentTime())
        val date3 = Date(getCurrentTime() + TimeUnit.DAYS.toMillis(1))
        val date4 = Date(getCurrentTime() + TimeUnit.DAYS.toMillis(2))

        // The pattern puts the day number on one line and the short month name below it.
        findViewById<TextView>(R.id.date1).text = DateTimeUtils.formatWithPattern(date1, "dd\nMMM")
        findViewById<TextView>(R.id.date2).text = DateTimeUtils.formatWithPattern(date2, "dd\nMMM")
        findViewById<TextView>(R.id.date3).text = DateTimeUtils.formatWithPattern(date3, "dd\nMMM")
        findViewById<TextView>(R.id.date4).text = DateTimeUtils.formatWithPattern(date4, "dd\nMMM")

        // This only fetches data. Because onClickFilterByDate is not called, the strip keeps
        // whatever styling the layout gives it.
        retrieveAll(currentFlightType, date2)

        findViewById<TextView>(R.id.date1).setOnClickListener { this.onClickFilterByDate(it, date1) }
        findViewById<TextView>(R.id.date2).setOnClickListener { this.onClickFilterByDate(it, date2) }
        findViewById<TextView>(R.id.date3).setOnClickListener { this.onClickFilterByDate(it, date3) }
        findViewById<TextView>(R.id.date4).setOnClickListener { this.onClickFilterByDate(it, date4) }


        val filterByTypeActiveBG = ResourcesCompat.getDrawable(resources,
                R.drawable.flight_filter_by_arr_dep_active_btn_bg, null)
        val filterByTypeBG = ResourcesCompat.getDrawable(resources,
                R.drawable.flight_filter_by_arr_dep_btn_bg, null)

        filterByDateActiveBG = ResourcesCompat.getDrawable(resources,
                R.drawable.flight_filter_by_date_active_bg, null)!!

        // The buttons are restyled on every tap, but data is reloaded only when the type changes.
        // A reload always jumps back to today (date2), whatever date was selected before.
        findViewById<Button>(R.id.arrival).setOnClickListener {
            findViewById<Button>(R.id.arrival).background = filterByTypeActiveBG
            findViewById<Button>(R.id.departure).background = filterByTypeBG

            findViewById<Button>(R.id.arrival).setTextColor(Color.WHITE)
            findViewById<Button>(R.id.departure).setTextColor(Color.BLACK)

            if (currentFlightType != "arr") {
                currentFlightType = "arr"
                onClickFilterByDate(findViewById<TextView>(R.id.date2), date2)
            }
        }

        findViewById<Button>(R.id.departure).setOnClickListener {
            findViewById<Button>(R.id.departure).background = filterByTypeActiveBG
            findViewById<Button>(R.id.arrival).background = filterByTypeBG

            findViewById<Button>(R.id.departure).setTextColor(Color.WHITE)
            findViewById<Button>(R.id.arrival).setTextColor(Color.BLACK)

            if (currentFlightType != "dep") {
                currentFlightType = "dep"
                onClickFilterByDate(findViewById<TextView>(R.id.date2), date2)
            }
        }
    }

    /**
     * The request is sent first. Then all four date views are reset to no background and black
     * text, and the tapped view is highlighted. The cast means view must be a TextView.
     */
    fun onClickFilterByDate(view: View, date: Date) {
        retrieveAll(currentFlightType, date)

        findViewById<TextView>(R.id.date1).setBackgroundResource(0)
        findViewById<TextView>(R.id.date1).setTextColor(Color.BLACK)

        findViewById<TextView>(R.id.date2).setBackgroundResource(0)
        findViewById<TextView>(R.id.date2).setTextColor(Color.BLACK)

        findViewById<TextView>(R.id.date3).setBackgroundResource(0)
        findViewById<TextView>(R.id.date3).setTextColor(Color.BLACK)

        findViewById<TextView>(R.id.date4).setBackgroundResource(0)
        findViewById<TextView>(R.id.date4).setTextColor(Color.BLACK)

        view.background = filterByDateActiveBG
        (view as TextView).setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccentDark, null))
    }


    fun retrieveAll(type: String, date: Date) {
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        findViewById<ProgressBar>(R.id.content_progress).visibility = View.VISIBLE
        // Each call takes a new number. A response whose number is no longer the latest is
        // dropped, so when date1 and then date3 are tapped quickly, only the second request fills
        // the list, whichever one answers first.
        val request = ++latestRequest

        // The date becomes three path segments, year/month/day, after the flight type.
        json(httpGet("/flights/$type/all/${DateTimeUtils.formatWithPattern(date, "yyyy/MM/dd")}")) { _, response, result ->
            if (request != latestRequest) return@json
            // Only status 200 counts as success. Any other status hides the spinner and leaves the
            // list hidden.
            if (response.statusCode == 200) {
                val flights = result.get().array()

                findViewById<RecyclerView>(R.id.recyclerView).apply {
                    // Each successful response builds a new layout manager and a new adapter
                    // instead of updating the old ones.
                    layoutManager = LinearLayoutManager(this@FlightsActivity)
                    adapter = FlightsAdapter(this@FlightsActivity, flights, type)
                }

                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.content_progress).visibility = View.GONE

                // An empty array still shows the empty list, and the dialog is shown on top of it.
                if (flights.length() < 1)
                    showNoDataFoundDialog()
            } else {
                findViewById<ProgressBar>(R.id.content_progress).visibility = View.GONE
                // The dialog depends on connectivity: with a network the server could not be
                // reached, and without one the user is asked to connect.
                if (isNetworkAvailable())
                    showCantEstablishConnectionDialog()
                else
                    showConnectToInternetDialog()
            }
        }
    }
}
