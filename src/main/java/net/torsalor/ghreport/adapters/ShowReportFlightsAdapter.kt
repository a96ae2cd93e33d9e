/*
 * Shows a list of flights from a JSON array in a RecyclerView, one row_flights row per array
 * element. The adapter hands each element to its inner view holder, which copies the element's
 * fields into the row views, loads the carrier logo with Picasso and colours the status badge.
 * Tapping a row opens the arrival or departure report screen, chosen by the constructor's type,
 * and passes the element's flight_id.
 */
package net.torsalor.ghreport.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import net.torsalor.ghreport.R
import net.torsalor.ghreport.ShowReportForArrivalFlightActivity
import net.torsalor.ghreport.ShowReportForDepartureFlightActivity

import org.json.JSONArray
import org.json.JSONObject

/**
 * The adapter reads jsonArray directly, so the array's length and contents at bind time decide
 * what is shown; context must be an Activity, because the click handler casts it to one.
 */
class ShowReportFlightsAdapter(val context: Context,val jsonArray: JSONArray,val type:String) :RecyclerView.Adapter<ShowReportFlightsAdapter.FlightsViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlightsViewHolder {

        return FlightsViewHolder(LayoutInflater.from(context).inflate(R.layout.row_flights,parent,false))

    }

    override fun getItemCount(): Int {

        return jsonArray.length()

    }

    override fun onBindViewHolder(holder: FlightsViewHolder, position: Int) {

        val jsonObject = jsonArray.getJSONObject(position)
        holder.bindItem(jsonObject)

    }


    /**
     * Inner, so the click handler can reach the adapter's context and type; each view is looked up
     * once per holder and reused on every rebind.
     */
    inner class FlightsViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

        val time = itemView.findViewById<TextView>(R.id.time)
        val flightNo = itemView.findViewById<TextView>(R.id.flightNo)
        val airLogo = itemView.findViewById<ImageView>(R.id.airLogo)
        val from = itemView.findViewById<TextView>(R.id.from)
        val to = itemView.findViewById<TextView>(R.id.to)
        val terminal = itemView.findViewById<TextView>(R.id.terminal)
        val status = itemView.findViewById<TextView>(R.id.status)

        /**
         * Every key read with getString is required; a missing key throws a JSONException.
         */
        fun bindItem(jsonObject: JSONObject) {

            val timeData = jsonObject.getString("time")
            val flightNoData = jsonObject.getString("flight_no")
            val airLogoData = jsonObject.getString("air_logo")
            val fromData = jsonObject.getString("from")
            val toData = jsonObject.getString("to")
            val terminalData = jsonObject.getString("terminal")
            val statusData = jsonObject.getString("status")
            var statusColorCode = jsonObject.getString("status_color")
            // A JSON null status_color falls back to black, so the badge still gets a colour that
            // can be parsed.
            if (jsonObject.isNull("status_color")) statusColorCode = "#000000"

            time.text = timeData
            flightNo.text = flightNoData
            if (airLogoData != null) {
                Picasso.get().load("http://reports.example/uploads/carriers/${airLogoData}")
                    .into(airLogo)
            }
            from.text = fromData
            to.text = toData
            terminal.text = "Terminal: $terminalData"
            status.text = statusData
            // parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException on any
            // other text.
            status.setBackgroundColor(Color.parseColor(statusColorCode))


            // Opens the arrival report by default, or the departure report for "dep" lists
            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View?) {
                    var intent = Intent(context,ShowReportForArrivalFlightActivity::class.java)
                    if(type == "dep"){
                        intent = Intent(context,ShowReportForDepartureFlightActivity::class.java)
                    }
                    // flight_id is read when the row is tapped, not when it is bound, so a missing
                    // or non-integer value fails only at click time.
                    intent.putExtra("flight_id",jsonObject.getInt("flight_id"))
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.enter,R.anim.exit)
                }

            })

        }

    }

}
