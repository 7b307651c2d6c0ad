package co.valmera.app.ui.common.appSharability.data

/** What the app offers to share (once a live class ends, or on the home screen), and the analytics event that goes with it. */
data class AppSharingData(
    val title: String? = null,
    val link: String? = null,
    val eventName: String? = null,
    var analyticsEventData: AnalyticsEventData? = null
)

data class AnalyticsEventData(val eventName: String?, val data: HashMap<String, Any>?)
