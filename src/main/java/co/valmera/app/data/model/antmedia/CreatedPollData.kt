package co.valmera.app.data.model.antmedia

/** A poll that the tutor created in a live session: how long it runs and its options. */
data class CreatedPollData(
    val pollId: String? = null,
    val sessionId: String? = null,
    val duration: Int? = null,
    val optionList: List<OptionData>? = null
)
