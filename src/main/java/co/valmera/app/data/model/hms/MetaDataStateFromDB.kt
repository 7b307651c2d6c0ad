package co.valmera.app.data.model.hms

/** The saved state of a live session, handed back on join so that a rejoin restores it. */
data class MetaDataStateFromDB(
    val session: HMSMetaDataValues? = null,
    val peer: HMSMetaData? = null
)
