package co.valmera.app.data.model.common.deeplink

/** The entity a deep link points a live session at. */
data class ParamList(
    var sessionId: Int? = null,
    var entityIds: List<String?>? = null,
    var entityName: String? = null,
    var entityType: String? = null,
    var rejoin: Boolean = false
)
