package core.app.shared.utils

/** Date patterns the app formats with. */
object DateFormats {
    const val TIME_STAMP_FORMAT = "dd MMM yyyy, hh:mm a"
}
