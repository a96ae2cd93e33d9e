package net.torsalor.ghreport.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

fun getCurrentTime(): Long = System.currentTimeMillis()

/**
 * The current time in milliseconds, as getCurrentTime().
 */
val currentTime: Long
    @JvmName("currentTime")
    get() = getCurrentTime()

/**
 * Turns a 24-hour "HH:mm" time (seconds, if any, are ignored) into "hh:mm a", e.g. "14:30:00"
 * gives "02:30 PM". Text that does not parse is returned as it is.
 */
fun formatTime(time: String): String = try {
    SimpleDateFormat("hh:mm a").format(SimpleDateFormat("HH:mm", Locale.US).parse(time))
} catch (e: ParseException) {
    time
}
