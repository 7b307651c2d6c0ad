package co.valmera.app.data.model.bundlerecommendation

/** The payment gateways a checkout may use, and whether the user picks one. */
class GatewaysPayloadData(val response: Response? = null) {
    class Response(
        val showModal: Boolean? = null,
        val methods: ArrayList<GatewayMethodModel>? = null,
        val defaultGatewayCode: String? = null
    )
}

class GatewayMethodModel(val gatewayCode: String? = null, val methodCode: String? = null, val title: String? = null)
