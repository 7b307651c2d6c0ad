package co.valmera.app.data.model.hms.responseModel

/** The backend's answer to a join: the room's settings and token. */
data class JoinHMSSessionResponseModel(val data: Data)

/** The backend's answer to a stream-URL request: the (signed) HLS URL. */
data class HmsStreamUrlResponse(val data: String? = null)
