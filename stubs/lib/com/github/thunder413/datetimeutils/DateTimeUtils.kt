// Stand-in for the unpublished library com.github.thunder413 DateTimeUtils, written from the app's
// calls: date formatting with a pattern.
package com.github.thunder413.datetimeutils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateTimeUtils {
    /**
     * [date] formatted with the SimpleDateFormat [pattern] in the default locale.
     */
    fun formatWithPattern(date: Date, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
