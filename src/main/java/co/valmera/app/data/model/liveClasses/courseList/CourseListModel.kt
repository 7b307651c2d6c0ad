package co.valmera.app.data.model.liveClasses.courseList

/** One page of the tutor's courses for a live class. */
data class CourseListModel(val liveCourseListModel: List<LiveCourseModel>?)
