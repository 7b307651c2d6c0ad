package co.valmera.app.data.events

/** The funnel events the backend records. */
enum class AnalyticsEvent(val eventId: String) {
    STORE_OVERVIEW("store_overview")
}
