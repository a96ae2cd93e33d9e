/*
 * Lists flights from a JSON array, one row per object, showing the time, flight number, carrier
 * logo, route, terminal and a status with a colored background. Tapping a row opens
 * FlightActivity. onBindViewHolder passes each array element to the holder, which reads all fields
 * first, then fills the views, loads the logo with Picasso and installs a click listener. The type
 * given to the constructor is forwarded unchanged in the intent.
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

import net.torsalor.ghreport.FlightActivity
import net.torsalor.ghreport.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * context must be an Activity, because the click handler casts it to apply a transition animation.
 */
class FlightsAdapter(val context: Context, val jsonArray: JSONArray, val type:String) : RecyclerView.Adapter<FlightsAdapter.FlightsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlightsViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.row_flights, parent, false)
        return FlightsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    override fun onBindViewHolder(holder: FlightsViewHolder, position: Int) {

        val jsonObject = jsonArray.getJSONObject(position)
        holder.bindItem(jsonObject)
    }

    /**
     * Each view is looked up once per holder and reused as RecyclerView recycles rows.
     */
    inner class FlightsViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        val time = itemView.findViewById<TextView>(R.id.time)
        val flightNo = itemView.findViewById<TextView>(R.id.flightNo)
        val airLogo = itemView.findViewById<ImageView>(R.id.airLogo)
        val from = itemView.findViewById<TextView>(R.id.from)
        val to = itemView.findViewById<TextView>(R.id.to)
        val terminal = itemView.findViewById<TextView>(R.id.terminal)
        val status = itemView.findViewById<TextView>(R.id.status)

        fun bindItem(item: JSONObject){

            // Each key read here must be present, since getString throws JSONException when a key
            // is missing.
            val mTime = item.getString("time")
            val mFlightNo = item.getString("flight_no")
            val mAirLogo = item.getString("air_logo")
            val mFrom = item.getString("from")
            val mTo = item.getString("to")
            val mTerminal = item.getString("terminal")
            val mStatus = item.getString("status")
            // status_color must be a form Color.parseColor accepts, such as "#FF0000" or a color
            // name like "red", or JSON null, which shows black. Anything else throws while binding.
            val mStatusColor = if (item.isNull("status_color")) "#000000" else item.getString("status_color")

            time.text = mTime
            flightNo.text = mFlightNo

            if(mAirLogo != null){
                // Picasso loads the image asynchronously into airLogo, with the logo value
                // appended to a fixed base path.
                Picasso.get()
                    .load("http://flights.example/uploads/carriers/" + mAirLogo)
                    .into(airLogo)
            }
            from.text = mFrom
            to.text = mTo
            // A terminal value of "2", for example, is shown as "Terminal: 2".
            terminal.text = "Terminal: $mTerminal"

            status.text = mStatus
            // The background is set on every bind, so a recycled row never keeps the previous
            // row's color.
            status.setBackgroundColor(Color.parseColor(mStatusColor))

            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View) {
                    val intent = Intent(context,FlightActivity::class.java)
                    // flight_id is read when the row is tapped, not during binding, so a missing
                    // key throws only at click time.
                    intent.putExtra("id",item.getInt("flight_id"))
                    // FlightActivity receives the extras "id" and "type". These key names differ
                    // from the "flight_id" extra that DialogFlightsAdapter sends.
                    intent.putExtra("type",type)

                    // The enter and exit animations apply to this transition because
                    // overridePendingTransition is called right after startActivity.
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.enter, R.anim.exit)
                }
            })

        }

    }
}
