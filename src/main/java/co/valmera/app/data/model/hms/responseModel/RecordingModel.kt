package co.valmera.app.data.model.hms.responseModel

/** Which recordings a live session keeps. */
data class RecordingModel(
    val video: Boolean? = null,
    val hls: Boolean? = null
)
