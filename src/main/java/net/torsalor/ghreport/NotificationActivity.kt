/*
 * Fetches all notifications from "/notification/all" and lists them, showing the shared
 * BaseActivity loader while the request runs. loadData overrides a BaseActivity hook and is called
 * once from onCreate. The loader is hidden whatever the status code.
 */
package net.torsalor.ghreport

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import net.torsalor.ghreport.adapters.NotificationAdapter

class NotificationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        loadData()
    }

    override fun loadData() {
        showLoader()

        httpGet("/notification/all").json { request, response, result ->
            when(response.statusCode) {
                200 -> {
                    // The list is set up only after a 200 response, and a new layout manager and
                    // adapter are set each time loadData runs.
                    val notificationRecyclerView = findViewById<RecyclerView>(R.id.notificationRecyclerView)
                    notificationRecyclerView.layoutManager = LinearLayoutManager(this)

                    val notifications = result.get().array()

                    notificationRecyclerView.adapter = NotificationAdapter(this,notifications)

                    hideLoader()
                }
                else -> {hideLoader()}
            }
        }
    }
}
