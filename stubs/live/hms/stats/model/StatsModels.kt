// Stand-in for 100ms's player statistics library (live.hms.stats), which no registry here serves:
// its settings and the statistics it reports.
package live.hms.stats.model

/** [eventRate]: how often, in milliseconds, the statistics are reported. */
class InitConfig(val eventRate: Long = 2000L)

data class PlayerStats(
    val playbackState: Int,
    val bufferedDurationMs: Long,
    val bandwidthEstimateBps: Long,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoBitrate: Int,
    val droppedFrames: Int
)
