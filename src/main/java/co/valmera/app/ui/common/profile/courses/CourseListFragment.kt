package co.valmera.app.ui.common.profile.courses

import co.valmera.app.ui.common.PlainTabFragment

/** A list of courses (plainest form). */
class CourseListFragment : PlainTabFragment() {
    interface CourseListFragmentListener
}
