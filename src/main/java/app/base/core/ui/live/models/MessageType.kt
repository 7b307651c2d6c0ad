package app.base.core.ui.live.models

/** Kinds of messages the live session shows; the ordinal travels with each. */
enum class MessageType {
    INCOMING_MESSAGE, REJECTED, NETWORK_DISCONNECTED, NETWORK_CONNECTED, SESSION_TIMER_UPDATE, TUTOR_NETWORK_DISCONNECTED
}
