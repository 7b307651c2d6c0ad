package co.valmera.app.data.analytics.events

import android.content.Context
import android.util.Log

/** Product analytics: each event with its properties goes to the device log (no analytics service here). */
object AnalyticsTracker {
    @JvmStatic
    fun trackEvent(eventName: String, properties: HashMap<String, Any>, context: Context) {
        Log.i("AnalyticsTracker", "$eventName $properties")
    }
}
