package co.valmera.app.utils

object AppConstants {

    enum class YesNoFlag(val value: Int) {
        INVALID(-1), NO(0), YES(1)
    }

    /** How a free test was made: TB_CMS tests come from the content library and have no attempt options. */
    enum class TestType(val value: String) {
        TB_CMS("TB_CMS")
    }

    enum class OtpEventType(val eventType: String) {
        LOGIN("login")
    }

    enum class UserRole(val value: Int) {
        TUTOR(3)
    }
}
