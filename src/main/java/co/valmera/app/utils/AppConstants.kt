package co.valmera.app.utils

object AppConstants {

    enum class YesNoFlag(val value: Int) {
        INVALID(-1), NO(0), YES(1)
    }

    enum class OtpEventType(val eventType: String) {
        LOGIN("login")
    }
}
