package co.valmera.app.data.model.liveClasses

/** The course a live class belongs to. */
class LiveCourseDetails(val details: Details? = null) {
    class Details(val name: String? = null, val description: String? = null, val imageUrl: String? = null)
}

class LiveSessionCourseDetails(val data: CourseData = CourseData()) {
    class CourseData(val course: LiveCourseDetails? = null)
}
