/*
 * Shows the flights for one carrier, one direction and one of four days, fetched from the server.
 * onCreate shows the loader and fills the carrier OnlineSpinner from the server. Only when that
 * finishes does onOnlineSpinnerCompleted label the date buttons and attach the click and selection
 * listeners. Carrier selection, the date buttons and the direction buttons all end in retrieveAll,
 * which reads currentFlightType and the spinner's selected id to build the request. latestRequest
 * is shared by those calls, so only the newest response replaces the list.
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

import io.github.iamriajul.onlinespinner.ActivityWithOnlineSpinner
import io.github.iamriajul.onlinespinner.OnlineSpinner

import java.util.Date
import java.util.concurrent.TimeUnit

import net.torsalor.ghreport.adapters.ShowReportFlightsAdapter
import net.torsalor.ghreport.utils.currentTime
import net.torsalor.ghreport.utils.isNetworkAvailable
import net.torsalor.ghreport.utils.showCantEstablishConnectionDialog
import net.torsalor.ghreport.utils.showConnectToInternetDialog
import net.torsalor.ghreport.utils.showNoDataFoundDialog

class ShowReportActivity : BaseActivity(), ActivityWithOnlineSpinner {
    override var fieldsLoaded: Int = 0
    override var totalFieldsCount: Int = 1
    /**
     * Holds "dep" or "arr" and starts as departures; it goes into the request path and, through
     * retrieveAll, to the adapter.
     */
    var currentFlightType: String = "dep";
    /** Counts retrieveAll calls, so only the latest request's answer fills the list. */
    private var latestRequest = 0
    /**
     * Assigned in onOnlineSpinnerCompleted, so onClickFilterByDate must not run before the spinner
     * has loaded; the date buttons get their listeners in that same method.
     */
    lateinit var filterByDateActiveBG: Drawable;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_report);

        showLoader();
        findViewById<OnlineSpinner>(R.id.flight_code_id).load(this, httpGet("/formData/flightCodes"));
    }

    override fun onOnlineSpinnerCompleted() {

        // Yesterday, today, tomorrow and the day after, all measured from currentTime; date2
        // (today) is the day used for reloads caused by a carrier or direction change.
        val date1: Date = Date(currentTime - TimeUnit.DAYS.toMillis(1))
        val date2: Date = Date(currentTime)
        val date3: Date = Date(currentTime + TimeUnit.DAYS.toMillis(1))
        val date4: Date = Date(currentTime + TimeUnit.DAYS.toMillis(2))

        val flightCodeSpinner = findViewById<OnlineSpinner>(R.id.flight_code_id);
        // Picking a carrier reloads today's flights in the current direction, whichever date
        // button is highlighted.
        flightCodeSpinner.setOnItemSelectedListener { _, _ ->
            retrieveAll(currentFlightType, date2)
        };

        // Filter By Date Btn Fill
        findViewById<TextView>(R.id.date1).text = DateTimeUtils.formatWithPattern(date1, "dd\nMMM");
        // The pattern puts the day number on one line and the short month name below it.
        findViewById<TextView>(R.id.date2).text = DateTimeUtils.formatWithPattern(date2, "dd\nMMM");
        findViewById<TextView>(R.id.date3).text = DateTimeUtils.formatWithPattern(date3, "dd\nMMM");
        findViewById<TextView>(R.id.date4).text = DateTimeUtils.formatWithPattern(date4, "dd\nMMM")

        findViewById<TextView>(R.id.date1).setOnClickListener { view -> onClickFilterByDate(view, date1) };
        findViewById<TextView>(R.id.date2).setOnClickListener { view -> onClickFilterByDate(view, date2) };
        findViewById<TextView>(R.id.date3).setOnClickListener { view -> onClickFilterByDate(view, date3) };
        findViewById<TextView>(R.id.date4).setOnClickListener { view -> onClickFilterByDate(view, date4) };

        val filterByTypeActiveBg: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.flight_filter_by_arr_dep_active_btn_bg, null)
        val filterByTypeBg: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.flight_filter_by_arr_dep_btn_bg, null)
        val filterByDateBg: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.flight_filter_by_date_active_bg, null)

        filterByDateActiveBG = filterByDateBg!!;

        // Both direction buttons restyle themselves on every tap but reload only when the
        // direction changes. They reload through onClickFilterByDate with today's date, so the
        // today button is highlighted too.
        findViewById<Button>(R.id.arrival).setOnClickListener {
            findViewById<Button>(R.id.arrival).background = filterByTypeActiveBg;
            findViewById<Button>(R.id.departure).background = filterByTypeBg;

            findViewById<Button>(R.id.arrival).setTextColor(Color.WHITE)
            findViewById<Button>(R.id.departure).setTextColor(Color.BLACK);


            // Check if filter already caleed
            if(currentFlightType != "arr") {
                currentFlightType = "arr"
                onClickFilterByDate(findViewById<TextView>(R.id.date2), date2)
            }
        }

        findViewById<Button>(R.id.departure).setOnClickListener {
            findViewById<Button>(R.id.departure).background = filterByTypeActiveBg;
            findViewById<Button>(R.id.arrival).background = filterByTypeBg
            findViewById<Button>(R.id.departure).setTextColor(Color.WHITE);
            findViewById<Button>(R.id.arrival).setTextColor(Color.BLACK);

            // Check if filter already caleed
            if(currentFlightType != "dep") {
                currentFlightType = "dep"
                onClickFilterByDate(findViewById<TextView>(R.id.date2), date2)
            }
        }
    }

    /**
     * Starts the fetch, then resets the background and text colour of all four date buttons before
     * marking the tapped one; view must be a TextView or the final cast throws.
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

    fun retrieveAll(type: String, date: Date){
        // The list stays hidden and the progress bar shows until the response arrives.
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        findViewById<ProgressBar>(R.id.content_progress).visibility = View.VISIBLE
        // Each call takes a new number. If calls 1 and 2 are pending and call 1 answers last, 1 !=
        // 2, so its answer is dropped and the progress bar stays until call 2 answers.
        val request = ++latestRequest
        // Builds a path such as /flights/arr/all/<yyyy/MM/dd>/carrier/<selected id>.
        httpGet("/flights/${type}/all/${DateTimeUtils.formatWithPattern(date, "yyyy/MM/dd")}/carrier/${findViewById<OnlineSpinner>(R.id.flight_code_id).selectedItemId}"
        ).json { _, response, result ->
            if (request != latestRequest) return@json
            if (response.statusCode == 200) {
                val flights = result.get().array()

                // A new adapter is built for each response and gets the type this request used,
                // not whatever currentFlightType holds by then.
                findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = ShowReportFlightsAdapter(this, flights, type)

                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.content_progress).visibility = View.GONE

                // An empty array still shows the empty list before the dialog opens.
                if(flights.length() < 1){
                    showNoDataFoundDialog(this)
                }

            } else {
                // On any other status the list stays hidden, and the dialog depends on whether the
                // device reports a network.
                findViewById<ProgressBar>(R.id.content_progress).visibility = View.GONE
                if(isNetworkAvailable(this))
                    showCantEstablishConnectionDialog(this);
                else
                    showConnectToInternetDialog(this);

            }
        }
    }
}
