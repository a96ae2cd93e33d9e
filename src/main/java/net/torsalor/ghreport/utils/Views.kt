package net.torsalor.ghreport.utils

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun View.gone() {
    visibility = View.GONE
}

@JvmName("goneOf")
fun gone(view: View) = view.gone()

fun View.visible() {
    visibility = View.VISIBLE
}

@JvmName("visibleOf")
fun visible(view: View) = view.visible()

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/**
 * Runs [action] with the new text after every change.
 */
fun EditText.afterTextChanged(action: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            action(s.toString())
        }
    })
}

/**
 * Makes the field a date picker: a tap opens a date picker that writes "yyyy-MM-dd".
 */
fun EditText.setAsDate(context: Context) {
    isFocusable = false
    setOnClickListener {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            setText(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.time))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

/**
 * Makes the field a date-time picker: a tap opens a date picker, then a time picker, and the
 * choice is written as "yyyy-MM-dd HH:mm".
 */
fun EditText.setAsDateTime(context: Context) {
    isFocusable = false
    setOnClickListener {
        val calendar = Calendar.getInstance()
        DatePickerDialog(context, { _, year, month, day ->
            TimePickerDialog(context, { _, hour, minute ->
                calendar.set(year, month, day, hour, minute)
                setText(SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calendar.time))
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}

@JvmName("setAsDateTimeOf")
fun setAsDateTime(view: EditText, context: Context) = view.setAsDateTime(context)

/**
 * Lays pages out at their desktop width, zoomed out to fit. The desktop user agent is the
 * caller's to set.
 */
fun WebView.setDesktopMode(enabled: Boolean) {
    settings.useWideViewPort = enabled
    settings.loadWithOverviewMode = enabled
}

object UI {
    /**
     * A read-only field keeps its text but takes no focus, so it cannot be edited.
     */
    fun setReadOnly(view: EditText, readOnly: Boolean) {
        view.isFocusable = !readOnly
        view.isFocusableInTouchMode = !readOnly
        view.isCursorVisible = !readOnly
    }
}
