package co.valmera.app.data.model.hms

/** The chat message pinned in a live session, if any. */
data class PinnedChatData(
    val message: String? = null,
    val name: String? = null,
    val userId: String? = null
)
