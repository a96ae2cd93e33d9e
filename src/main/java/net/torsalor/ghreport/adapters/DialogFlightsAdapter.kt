/*
 * Shows a list of flights from a JSON array, one row per object with the flight number, the date
 * and time, and a button that opens the activity class passed as cls. onBindViewHolder takes the
 * array element at the row's position and hands it to the holder's bindItem, which fills the views
 * and sets the button listener. The listener sends the flight's id and number to the new screen
 * through the BaseActivity's go method.
 */
package net.torsalor.ghreport.adapters

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import net.torsalor.ghreport.BaseActivity
import net.torsalor.ghreport.R
import net.torsalor.ghreport.utils.formatTime

import org.json.JSONArray
import org.json.JSONObject

/**
 * The item count and row contents are read straight from jsonArray, so changes to the array appear
 * only after the adapter is notified.
 */
class DialogFlightsAdapter(val context: BaseActivity, val type: String, val jsonArray: JSONArray, val cls:Class<*>) : RecyclerView.Adapter<DialogFlightsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogFlightsAdapter.ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.row_choose_flight, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // getJSONObject throws if the element at this position is not a JSON object.
        val jsonObject = jsonArray.getJSONObject(position)
        holder.bindItem(jsonObject)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val flight = itemView.findViewById<TextView>(R.id.flight_no)
        val datetime = itemView.findViewById<TextView>(R.id.datetime)
        val next = itemView.findViewById<Button>(R.id.next)

        fun bindItem(item:JSONObject) {
            // getString and getInt throw JSONException on a missing key, so each row object needs
            // flight_no, id, date and time.
            val flightNo = item.getString("flight_no")
            val id = item.getInt("id")
            flight.text = flightNo

            val date = item.getString("date")
            val time = item.getString("time")
            datetime.text = "${date} at ${formatTime(time)}"


            // The listener is replaced on every bind, so a recycled row opens the flight it
            // currently shows, using the id and flightNo captured here.
            next.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View) {

                    val intent = Intent(context,cls)
                    // The opened activity reads the extras "flight_id" as an Int and "flight_no"
                    // as a String.
                    intent.putExtra("flight_id",id)
                    intent.putExtra("flight_no",flightNo)
                    context.go(intent)
                }
            })
        }


    }
}
