package co.valmera.app.data.analytics.events

/** The error kinds the live session reports. */
enum class HmsErrorCode {
    HMS_ERR_END_ROOM, HMS_ERR_START_HLS_STREAM, HMS_ERR_EVENT_RECONN, API_ERR,
    EXO_ERR_TYPE_SOURCE, EXO_ERR_TYPE_RENDERER, EXO_ERR_TYPE_UNEXPECTED, EXO_ERR_TYPE_REMOTE, EXO_ERR_TYPE_AUDIO
}
