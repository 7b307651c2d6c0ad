package app.base.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats times for the live session's chat and titles. */
object DateUtils {
    const val DISPLAY_FORMAT = "hh:mm a"

    @JvmStatic
    fun formatTime(time: Long, format: String): String? = getFormattedDate(time, format)

    @JvmStatic
    fun getFormattedDate(time: Long, format: String): String =
        SimpleDateFormat(format, Locale.getDefault()).format(Date(time))
}
