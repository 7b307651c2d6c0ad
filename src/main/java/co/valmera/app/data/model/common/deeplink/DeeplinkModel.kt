package co.valmera.app.data.model.common.deeplink

/** A screen of the app to open, with its parameters. */
class DeeplinkModel {
    var screen: String? = null
    var paramOne: String? = null
    var paramTwo: String? = null
    var paramThree: String? = null
    var paramFour: String? = null
    var paramFive: String? = null
}
