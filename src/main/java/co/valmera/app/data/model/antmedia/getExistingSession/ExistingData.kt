package co.valmera.app.data.model.antmedia.getExistingSession

/** A live session that already exists on the backend. */
data class ExistingData(
    val expectedDuration: Long = 0L,
    val isWeb: Int = 0,
    val isSchedule: Int = 0,
    val title: String = "",
    val batchCode: String = "",
    val type: Int = 0,
    val isLocalLogEnabled: Boolean = false,
    val streamKey: String? = null
)
