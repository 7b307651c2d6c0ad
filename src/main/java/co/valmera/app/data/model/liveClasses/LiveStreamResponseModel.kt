package co.valmera.app.data.model.liveClasses

/** The backend's live-streaming hours balance and price (perLiveCost per hour, tax in per cent). */
class LiveStreamResponseModel(val data: LiveStreamData?) {
    class LiveStreamData(
        val durationLeft: String?,
        val minimumLive: Int?,
        val text: String?,
        val tax: Float?,
        val perLiveCost: Float?,
        val negativeCredits: Int?
    )
}
