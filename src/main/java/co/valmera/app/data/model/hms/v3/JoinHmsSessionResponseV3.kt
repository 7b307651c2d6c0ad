/*
 * Models the version-3 join answer: JoinData holds the room's Hms settings, an entity name and
 * type, and watermark options. Through the constructors, every Hms value except the two URLs is
 * non-null: empty text for the stream key and token, zero for the rejoin delay, and false for each
 * feature flag.
 */
package co.valmera.app.data.model.hms.v3

/** The backend's join answer, version 3: the room's settings under hms. */
data class JoinHmsSessionResponseV3(val data: JoinData) {
    data class JoinData(
        val hms: Hms,
        val entityName: String = "",
        val entityType: String? = null,
        val liveWatermark: LiveWatermark = LiveWatermark()
    )

    data class Hms(
        val hlsUrl: String? = null,
        val streamKey: String = "",
        val token: String = "",
        val meetingUrl: String? = null,
        val rejoinDelay: Int = 0,
        val screenMirroring: Boolean = false,
        val echoCancellation: Boolean = false,
        val doubleStudentCount: Boolean = false,
        val hideStudentCount: Boolean = false,
        val hybridSession: Boolean = false,
        val zeroLag: Boolean = false,
        val allowHandraise: Boolean = false
    )

    data class LiveWatermark(val isTextAnimationEnabled: Boolean = false)
}
