/*
 * A timetable tab that takes no arguments; resetState simply calls PlainTabFragment's show().
 */
package co.valmera.app.ui.tutor.home.timetable.list

import co.valmera.app.ui.common.PlainTabFragment

/** The timetable tab (plainest form). */
class TimeTableFragment : PlainTabFragment() {
    interface TimeTableListener

    fun resetState() = show()

    companion object {
        fun newInstance() = TimeTableFragment()
    }
}
