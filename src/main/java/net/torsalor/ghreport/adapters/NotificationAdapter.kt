/*
 * Lists notifications from a JSON array by title and creation time. Tapping a row fetches that
 * notification's full message from the server and shows it in a dialog. Each tap shows the
 * activity's loader and sends an asynchronous GET through its httpGet. The Fuel callback then
 * shows either the message or the no-internet text, and hides the loader.
 */
package net.torsalor.ghreport.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.kittinunf.fuel.json.responseJson

import net.torsalor.ghreport.BaseActivity
import net.torsalor.ghreport.R
import net.torsalor.ghreport.utils.getNoInternetText
import net.torsalor.ghreport.utils.showDialog

import org.json.JSONArray
import org.json.JSONObject

/**
 * context provides the loader, the HTTP helper and the host for the dialogs.
 */
class NotificationAdapter(val context: BaseActivity, val jsonArray: JSONArray) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.row_notification, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val jsonObject = jsonArray.getJSONObject(position)
        holder.bind(jsonObject)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        val mTitle = itemView.findViewById<TextView>(R.id.title)
        val mTime = itemView.findViewById<TextView>(R.id.time)

        fun bind(item: JSONObject){

            mTitle.text = item.getString("title")
            // created_at is shown exactly as received, with no formatting.
            mTime.text = item.getString("created_at")

            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View) {
                    context.showLoader()
                    // The id is read as a string and placed in the path, so an id of 42 requests
                    // "/notification/get/42".
                    context.httpGet("/notification/get/${item.getString("id")}").responseJson { request, response, result ->

                        if(response.statusCode == 200){


                            // The response body must be a JSON object with a "message" key.
                            val message = result.get().obj().getString("message")

                            // An empty message is shown as "No Message!".
                            showDialog(context,if(message.isEmpty()) "No Message!" else message)

                        }else{
                            showDialog(context,getNoInternetText(context))

                        }

                        // hideLoader runs after either dialog, balancing the showLoader call made
                        // before the request.
                        context.hideLoader()

                    }
                }
            })
        }

    }
}
