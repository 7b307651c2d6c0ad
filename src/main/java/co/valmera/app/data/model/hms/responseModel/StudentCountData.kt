package co.valmera.app.data.model.hms.responseModel

/** How many students are in a hybrid session now. */
data class StudentCountData(
    val activeStudents: Int = 0
)
