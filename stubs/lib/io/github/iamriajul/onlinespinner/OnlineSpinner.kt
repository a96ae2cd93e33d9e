// Stand-in for the unpublished library io.github.iamriajul onlinespinner, written from the app's
// calls: a spinner filled from a JSON array of {id, name} items, fetched or given.
package io.github.iamriajul.onlinespinner

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.github.kittinunf.fuel.core.Request
import org.json.JSONArray
import org.json.JSONException

class OnlineSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {
    private var items: JSONArray? = null

    /**
     * Runs [request] and fills the spinner from the JSON array it answers, selecting the item whose
     * id is [selectedId]; then hands the array to [success] and [callback] (callers use either
     * name). A failed request leaves the spinner as it was, but still counts as a finished load.
     */
    fun load(
        activity: ActivityWithOnlineSpinner,
        request: Request,
        selectedId: Int = 0,
        success: ((JSONArray) -> Unit)? = null,
        callback: ((JSONArray) -> Unit)? = null
    ) {
        request.responseString { _, _, result ->
            val array = try {
                result.component1()?.let { JSONArray(it) }
            } catch (e: JSONException) {
                null
            }
            if (array != null) {
                fill(array, selectedId)
                success?.invoke(array)
                callback?.invoke(array)
            }
            finished(activity)
        }
    }

    /**
     * Fills the spinner from [items], selecting the item whose id is [selectedId].
     */
    fun load(activity: ActivityWithOnlineSpinner, items: JSONArray, selectedId: Int = 0) {
        fill(items, selectedId)
        finished(activity)
    }

    /**
     * The `id` of the chosen item, or 0 when nothing is chosen.
     */
    override fun getSelectedItemId(): Long = idAt(selectedItemPosition)

    /**
     * [listener] gets the chosen position and that item's `id`.
     */
    fun setOnItemSelectedListener(listener: (position: Int, id: Long) -> Unit) {
        super.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                listener(position, idAt(position))
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })
    }

    private fun idAt(position: Int): Long = items?.optJSONObject(position)?.optLong("id") ?: 0L

    private fun fill(items: JSONArray, selectedId: Int) {
        this.items = items
        val names = (0 until items.length()).map { items.getJSONObject(it).optString("name") }
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, names).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        val position = (0 until items.length()).firstOrNull { items.getJSONObject(it).optInt("id") == selectedId }
        if (position != null) setSelection(position)
    }

    private fun finished(activity: ActivityWithOnlineSpinner) {
        activity.fieldsLoaded++
        if (activity.fieldsLoaded == activity.totalFieldsCount) {
            activity.hideLoader()
            activity.onOnlineSpinnerCompleted()
        }
    }
}
