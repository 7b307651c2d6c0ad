package app.base.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats dates for the screens. */
object DateUtils {
    /** How getFormattedDate writes a date and time, e.g. "15 Jan 2030, 10:30 AM". */
    const val FORMATTED_DATE_PATTERN = "dd MMM yyyy, hh:mm a"

    /** The date and time of [epochMillis] in the device's zone. */
    @JvmStatic
    fun getFormattedDate(epochMillis: Long): String? =
        SimpleDateFormat(FORMATTED_DATE_PATTERN, Locale.getDefault()).format(Date(epochMillis))

    const val DATE_FORMAT = "dd MMM yyyy"

    /** A moment as the screens show it, e.g. "16 Dec 2026, 05:30 PM". */
    fun formatDateTime(millis: Long): String =
        SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(millis))

    const val DISPLAY_FORMAT = "hh:mm a"

    @JvmStatic
    fun formatTime(time: Long, format: String): String? = getFormattedDate(time, format)

    @JvmStatic
    fun getFormattedDate(time: Long, format: String): String =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(time))
}
