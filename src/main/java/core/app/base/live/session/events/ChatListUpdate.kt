package core.app.base.live.session.events

/** The chat list changed: its type and the number of messages. */
class ChatListUpdate(val type: Int, val count: Int)
