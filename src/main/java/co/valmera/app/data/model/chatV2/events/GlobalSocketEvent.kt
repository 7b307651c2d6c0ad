package co.valmera.app.data.model.chatV2.events

/** An event pushed over the app's socket, sent on the app's rxBus. */
class GlobalSocketEvent(val context: String? = null, val type: String? = null)
