package app.base.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's date formats. */
object DateUtils {
    const val DATE_FORMAT = "dd MMM yyyy"

    /** A moment as the screens show it, e.g. "16 Dec 2026, 05:30 PM". */
    fun formatDateTime(millis: Long): String =
        SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(millis))
}
