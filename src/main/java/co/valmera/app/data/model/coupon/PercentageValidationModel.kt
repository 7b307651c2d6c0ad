package co.valmera.app.data.model.coupon

/** The backend's answer on a percentage discount: whether it is within the allowed maximum. */
class PercentageValidationModel {
    var data: Data? = null

    class Data {
        var isMaxPercentageValid: Boolean? = null
    }
}
