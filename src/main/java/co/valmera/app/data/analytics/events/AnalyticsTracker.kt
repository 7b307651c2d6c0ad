package co.valmera.app.data.analytics.events

import android.content.Context
import co.valmera.app.utils.AppLogger

/** Records the app's analytics events (name and properties). */
object AnalyticsTracker {
    /** The events recorded so far in this process, newest last. */
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()

    @JvmStatic
    fun logEvent(name: String, properties: Map<String, Any?>, context: Context) {
        synchronized(events) { events += name to HashMap(properties) }
        AppLogger.d("AnalyticsTracker", "$name $properties")
    }
}
