// Stand-in for the 100ms Android SDK (live.hms.video.*), which no registry here serves: the error
// that the stand-in's room service reports.
package live.hms.video.error

class HMSException(
    val code: Int,
    val name: String,
    override val message: String,
    val description: String = message,
    val action: String = ""
) : Exception(message) {

    /** The error as event properties for analytics. */
    fun toAnalyticsProperties(): Map<String, Any?> =
        mapOf("error_code" to code, "error_name" to name, "error_message" to message, "error_description" to description, "error_action" to action)
}
