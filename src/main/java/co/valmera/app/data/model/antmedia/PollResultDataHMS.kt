package co.valmera.app.data.model.antmedia

/** A poll's results as they travel in a live session's room metadata. */
data class PollResultDataHMS(
    val pollId: String? = null,
    val options: List<PollResultData>? = null
)
