package co.valmera.app.data.model.hms

/** What a student peer carries as its metadata in the room. */
data class HmsStudentMetaData(val handraiseStatus: String? = null, val micStatus: String? = null)
