package co.valmera.app.data.model.antmedia

/** An error the live-session backend reports: 0 join, 1 start, 2 end failed. */
data class ErrorResponses(val code: Int = -1, val message: String? = null)

/** A change in a participant's state, as the room's event list keeps it. */
data class Events(
    val connectionID: String,
    val uniqueID: String,
    val extra: String,
    val count: Int,
    val flag: Boolean,
    val newState: Int,
    val name: String,
    val meta: String
)

/** A hand-raise message a peer sends in the room. */
data class HandRaiseMessage(val userId: String? = null, val name: String? = null)

/** A peer that joined the room. */
data class JoinSession(
    val peerID: String,
    val isTutor: Boolean,
    val customerUserID: String,
    val name: String,
    val imageUrl: String,
    val extra1: String,
    val extra2: String,
    val hmsUniqueID: String
)

/** One chat message as the chat list shows it. */
data class Messages(
    val name: String?,
    val message: String?,
    val displayDate: String,
    val type: Int,
    val userId: String,
    val isMine: Boolean,
    val imageUrl: String?,
    val isTutor: Boolean
)

/** A chat message as it travels in the room: its sender and text. */
data class SendNewMessage(val user: ChatUser = ChatUser(), val message: String? = null) {
    data class ChatUser(val id: Int = 0, val name: String? = null, val imageUrl: String? = null)
}

/** A student's answer to a poll. */
data class SubmitPollData(val pollId: String?, val sessionId: String?, val userId: String, val optionId: String)
