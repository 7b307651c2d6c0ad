// Stand-in for 100ms's player statistics library (live.hms.stats), which no registry here serves: it
// reads an ExoPlayer's state and reports it to a listener every InitConfig.eventRate milliseconds.
package live.hms.stats

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import live.hms.stats.model.InitConfig
import live.hms.stats.model.PlayerStats

interface PlayerEventsListener {
    fun onEventUpdate(playerStats: PlayerStats)
}

class PlayerEventsCollector(private val exoPlayer: ExoPlayer, private val initConfig: InitConfig = InitConfig()) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: PlayerEventsListener? = null
    private var bandwidth = 0L
    private var droppedFrames = 0

    private val analytics = object : AnalyticsListener {
        override fun onBandwidthEstimate(eventTime: AnalyticsListener.EventTime, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {
            bandwidth = bitrateEstimate
        }

        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            this@PlayerEventsCollector.droppedFrames += droppedFrames
        }
    }

    private val report = object : Runnable {
        override fun run() {
            val format = exoPlayer.videoFormat
            listener?.onEventUpdate(
                PlayerStats(
                    exoPlayer.playbackState, exoPlayer.totalBufferedDuration, bandwidth,
                    format?.width ?: 0, format?.height ?: 0, format?.bitrate ?: 0, droppedFrames
                )
            )
            handler.postDelayed(this, initConfig.eventRate)
        }
    }

    fun addListener(listener: PlayerEventsListener) {
        removeListener()
        this.listener = listener
        exoPlayer.addAnalyticsListener(analytics)
        handler.postDelayed(report, initConfig.eventRate)
    }

    fun removeListener() {
        listener = null
        exoPlayer.removeAnalyticsListener(analytics)
        handler.removeCallbacks(report)
    }
}
