package co.valmera.app.ui.student.dashboard

import co.valmera.app.ui.common.PlainTabFragment

/** The student's reports tab (plainest form). */
class StudentDashboardFragment : PlainTabFragment() {
    fun onTabSelected() = show()

    companion object {
        fun newInstance() = StudentDashboardFragment()
    }
}
