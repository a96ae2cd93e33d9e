/*
 * Shows the details of one flight fetched from the backend by type and id, then opens an external
 * flight-tracker page in a WebView and reshapes that page with injected JavaScript. onCreate sets
 * the labels and shows the loader, then sends the request. Its callback fills the views, builds
 * the tracker URL from the flight number and date, and installs a WebViewClient that injects a
 * polling script on each finished page. The script calls back through JsInterface, registered as
 * "rApp", to remove the loading indicator on the UI thread.
 */
package net.torsalor.ghreport

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.github.thunder413.datetimeutils.DateTimeUtils
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_flight.*
import net.torsalor.ghreport.utils.getCurrentTime
import net.torsalor.ghreport.utils.setDesktopMode
import net.torsalor.ghreport.utils.showCantEstablishConnectionDialog
import net.torsalor.ghreport.utils.showNoDataFoundDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class FlightActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flight)
        setTitle("Flight Info")

        // A missing "id" extra becomes 0; "type" picks both the endpoint and, for "arr", the
        // arrival captions.
        val id: Int = intent.getIntExtra("id", 0)
        val type = intent.getStringExtra("type")

        // Only arrivals relabel these three captions; any other type keeps the layout's departure
        // text.
        if (type == "arr") {
            textView16.text = "BELT"
            textView19.text = "PICK-UP"
            textView21.text = "NEAREST CAR PARK"
        }

        showLoader()

        // For example, type "arr" and id 42 request "/flights/arr/42".
        val gDsUrl = "/flights/$type/$id"



        // The loader is hidden before the status is checked, so it disappears whatever the
        // outcome.
        httpGet(gDsUrl).json { _, response, result ->
            hideLoader()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cardView.elevation = 2f
            }

            if (response.statusCode == 200) {

                // The keys read with getString here must be present; only the keys tested with
                // isNull below may be absent or JSON null.
                val res = result.get().obj()
                val flightNumber = res.getString("flight")
                setTitle("Flight Info: " + flightNumber)

                from.text = res.getString("from")
                from_city.text = res.getString("from_city")
                to.text = res.getString("to")
                to_city.text = res.getString("to_city")
                date.text = res.getString("date")
                time.text = res.getString("time")
                flight.text = flightNumber
                terminal.text = res.getString("terminal")
                status.text = res.getString("status")
                // A JSON null "status_color" shows black. Color.parseColor throws
                // IllegalArgumentException when the string is not a colour it recognises.
                status.setBackgroundColor(Color.parseColor(if (res.isNull("status_color")) "#000000" else res.getString("status_color")))

                // isNull is true for both a missing key and a JSON null, and in either case the
                // view keeps the text it already has.
                if (!res.isNull("row")) {
                    row.text = res.getString("row")
                }

                if (!res.isNull("gate")) {
                    gate.text = res.getString("gate")
                }

                if (!res.isNull("belt")) {
                    row.text = res.getString("belt")
                }

                // The "logo" value is a file name appended to the carrier upload path.
                Picasso.get().load("http://media.example/uploads/carriers/" + res.getString("logo")).into(logo)

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mapWebView.settings.javaScriptEnabled = true
                } else {
                    mapWebView.settings.javaScriptEnabled = true
                }

                // The desktop Firefox user agent makes the WebView identify itself to the tracker
                // as a desktop browser.
                mapWebView.settings.userAgentString = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0"
                mapWebView.setDesktopMode(true)

                // The feed date has no year, so parsing "05 Mar" yields a 1970 date. The year is
                // then replaced with the current one from getCurrentTime. Month names are read in
                // the default locale.
                val originalDateFormat = SimpleDateFormat("dd MMM")
                val date = originalDateFormat.parse(res.getString("date"))
                val calendar = Calendar.getInstance()
                calendar.time = date
                calendar.set(Calendar.YEAR, Integer.parseInt(DateTimeUtils.formatWithPattern(Date(getCurrentTime()), "yyyy")))

                // Calendar.MONTH is zero-based, so March (2) becomes 3; "05 Mar" gives
                // year=current, month=3, day=5.
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH) + 1
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                // The first two characters are treated as the carrier code and the rest as the
                // number, so "BA123" gives ".../BA/123?year=…&month=3&date=5". A flight number
                // shorter than two characters makes substring throw.
                val mapUrl = "https://www.flightstats.com/v2/flight-tracker/${flightNumber.substring(0, 2)}/${flightNumber.substring(2, flightNumber.length)}?year=$year&month=$month&date=$day"


                mapWebView.loadUrl(mapUrl)


                mapWebView.setDesktopMode(true)
                // The injected script reaches hideMapLoadingIndicator through the name "rApp".
                mapWebView.addJavascriptInterface(JsInterface(this), "rApp")

                mapWebView.webViewClient = object : WebViewClient() {

                    // This runs after every finished page load, so each load adds another viewport
                    // tag and starts its own one-second interval. The interval retries until the
                    // map element exists. After 15 failed tries it hides the indicator, replaces
                    // the page body with a message and stops.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)

                        // Enlarges the tracker map to fill the screen and hides the loader once it is found
                        mapWebView.loadUrl("javascript:(function() { " +
                                "try {" +
                                "var meta = document.createElement('meta');" +
                                "meta.name = 'viewport';" +
                                "meta.content = 'width=1536';" +
                                "document.getElementsByTagName('head')[0].appendChild(meta);" +
                                "}" +
                                " catch(err) {console.log(err);}" +

                                "var triedTimes = 0;" +
                                "var i = setInterval(function() {" +
                                    "try {" +
                                        "triedTimes++;" +
                                        "console.log(triedTimes);" +
                                        "var map = document.getElementsByClassName('leaflet-container')[0];" +
                                        "map.style.zIndex = '9999999999999999';" +
                                        "map.style.width = '100vw';" +
                                        "map.style.height = '100vh';" +
                                        "map.style.position = 'fixed';" +
                                        "map.style.top = '0';" +
                                        "map.style.left = '0';" +
                                        "rApp.hideMapLoadingIndicator();" +
                                        "clearInterval(i);" +
                                    "}" +
                                    " catch(err) {" +
                                        "console.log(err);" +
                                        "if (triedTimes == 15) {rApp.hideMapLoadingIndicator();document.body.innerHTML = 'Selected Flight is data not available in GDS for Your phone Android Version is Bellow: 7.0. Please try another....';clearInterval(i);}" +
                                    "}" +

                                    "try {" +
                                        "document.getElementsByClassName('leaflet-bottom leaflet-right')[0].style.display = 'none';" +
                                    "}" +

                                    " catch(err) {console.log(err);}" +
                                "}, 1000);" +
                            "})()")


                    }
                }

            } else if (response.statusCode == 404) {
                // A 404 means the flight is unknown; every other non-200 status is treated as a
                // connection failure.
                showNoDataFoundDialog(this)
            } else {
                showCantEstablishConnectionDialog(this)
            }

        }


    }

    /**
     * Default back handling runs first, then the slide animation for the exit is applied.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
    }

    // Exposed to the page script as "rApp"
    inner class JsInterface
    (val context: Context) {

        // The page script calls this method, and the work is deferred by 500 ms. UI changes are
        // then made through runOnUiThread, because the view calls must run on the main thread.
        @JavascriptInterface
        fun hideMapLoadingIndicator() {
            Handler().postDelayed({
                runOnUiThread {
                    // hideLoader is called here as well as in the request callback, so the loader
                    // is also hidden once the map has been handled.
                    hideLoader()

                    mapLoadingIndicator.visibility = View.GONE


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cardView2.elevation = 2f
                    }
                }
            }, 500)


        }
    }
}
