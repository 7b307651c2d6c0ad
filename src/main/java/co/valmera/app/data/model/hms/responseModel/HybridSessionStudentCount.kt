/*
 * Wraps a student-count response: StudentCountData payload plus message and status strings.
 */
package co.valmera.app.data.model.hms.responseModel

data class HybridSessionStudentCount(
    val data: StudentCountData,
    val message: String,
    val status: String
)
