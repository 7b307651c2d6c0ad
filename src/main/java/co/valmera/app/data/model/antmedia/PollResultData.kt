package co.valmera.app.data.model.antmedia

/** The result for one option of a poll. */
data class PollResultData(
    val index: String? = null,
    val percent: Float = 0f,
    val selection: Int = 0
)
