package co.valmera.app.ui.common.liveClasses.courseList

import java.util.TimerTask

/**
 * Runs on the timer thread and posts to the activity's handler, so the query update and reload run
 * on the activity's thread.
 */
class SearchTask(private val activity: CourseListLiveActivity, private val newText: String) : TimerTask() {
  override fun run() {
    activity.handler.post {
      activity.viewModel.setSearchQuery(newText)
      activity.loadCourses(true)
    }
  }
}
