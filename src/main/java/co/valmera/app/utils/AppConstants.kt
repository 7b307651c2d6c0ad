package co.valmera.app.utils

object AppConstants {

    enum class YesNoFlag(val value: Int) {
        INVALID(-1), NO(0), YES(1)
    }

    enum class UserRole(val value: Int) {
        TUTOR(3)
    }
}
