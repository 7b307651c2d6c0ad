/*
 * Holds the app's shared enums. Most of them carry a value field with the string or integer form
 * of each constant, so compare or send that field rather than the constant's name.
 */
package co.valmera.app.utils

object AppConstants {

    /**
     * INVALID (-1) gives a third state for a flag that is set to neither yes nor no.
     */
    enum class YesNoFlag(val value: Int) {
        INVALID(-1), NO(0), YES(1)
    }

    enum class PaymentGateway(val value: String) {
        RAZORPAY("RAZORPAY"), TAZAPAY("TAZAPAY"), RAPIDPAY("RAPIDPAY")
    }

    enum class PlayerAction {
        PLAYER_ACTION_PAUSE, PLAYER_ACTION_RESUME, PLAYER_ACTION_STOP
    }

    enum class NotificationType(val value: String) {
        BATCH_TIMING("BATCH_TIMING"), RESOURCE_ADDED("RESOURCE_ADDED"),
        BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"), BATCH_ATTENDANCE("BATCH_ATTENDANCE"),
        BATCH_TEST("BATCH_TEST"), CLASS_FEEDBACK("CLASS_FEEDBACK"), OFFLINE_PAY("OFFLINE_PAY"),
        TEST_MARKS("TEST_MARKS")
    }

    /** How a free test was made: TB_CMS tests come from the content library and have no attempt options. */
    enum class TestType(val value: String) {
        TB_CMS("TB_CMS")
    }

    enum class OtpEventType(val eventType: String) {
        /**
         * This is the only string-valued constant whose value differs from its name: it is the
         * lower-case "login".
         */
        LOGIN("login")
    }

    enum class UserRole(val value: Int) {
        TUTOR(3)
    }
}
