/*
 * Formats an optional calendar date for display, and gives an empty string when there is no date.
 */
package uk.co.quarator.authtoolkit.profiles

import java.text.DateFormat
import java.util.Calendar

/**
 * The date of birth as the user reads it: a medium date in the device's locale, e.g. "5 Jan 2015".
 */
object DateFormatter {
    fun convertDateToString(date: Calendar?): String =
        date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it.time) } ?: ""
}
