package co.valmera.app.data.model.common.deeplink

/** A link to a screen: its name and parameters. */
class DeeplinkModel {
    var screen: String? = null
    var paramOne: String? = null
}
