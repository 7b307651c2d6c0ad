package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** A cart the backend made for a checkout, with what its gateway needs. */
class DataCart(
    val gatewayCode: String? = null,
    val deepLink: DeeplinkModel? = null,
    val orderId: String? = null,
    val gatewayOrderId: String? = null,
    val gatewayKey: String? = null,
    val gatewayNotes: String? = null,
    val prefillData: String? = null,
    val gatewayConfig: String? = null,
    val gatewayTimeout: Int? = null,
    val completeUrl: String? = null,
    val errorUrl: String? = null
)
