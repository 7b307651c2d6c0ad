package co.valmera.app.ui.student.attendance

import co.valmera.app.ui.common.PlainTabFragment

/** A batch's attendance for the student (plainest form). */
class StudentAttendanceFragment : PlainTabFragment() {
    companion object {
        const val TAG = "StudentAttendanceFragment"
    }
}
