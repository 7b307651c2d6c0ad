package co.valmera.app.data.model.chat

/** A chat message kept on the device. */
class DbMessage(val text: String? = null)
