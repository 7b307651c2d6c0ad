package co.valmera.app.data.analytics.attribution.tracking

import android.content.Context
import android.util.Log

/** Attribution tracking: each event goes to the device log (no attribution service here). */
object Analytics {
    @JvmStatic
    fun trackEvent(context: Context, eventName: String, values: Map<String, Any>?) {
        Log.i("Analytics", "$eventName ${values ?: ""}")
    }
}
