package backend

/** The tutor's courses (paged, searched, chosen ones first) and the courses' folders, for setting up a live class. */
object LiveClassesApi : Api {
    class Course(val id: Int, val name: String)
    class Folder(val id: Int, val name: String, val courseId: Int, val parentId: Int?)

    val courses = mutableListOf<Course>()
    val folders = mutableListOf<Folder>()

    private fun ids(value: String?) = value?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

    override fun routes(backend: Backend) {
        backend.route("GET", "/v1/live-classes/courses") { req ->
            val page = req.query["page"]?.toIntOrNull() ?: 1
            val size = req.query["pageSize"]?.toIntOrNull() ?: 10
            if (page < 1 || size < 1) return@route fail(400, "page and pageSize start at 1")
            val search = req.query["search"].orEmpty().trim()
            val priority = ids(req.query["priorityCourseIds"])
            val found = courses.filter { search.isEmpty() || it.name.contains(search, ignoreCase = true) }
            val ordered = priority.mapNotNull { id -> found.find { it.id == id } } + found.filter { it.id !in priority }
            val items = ordered.drop((page - 1) * size).take(size)
            ok(mapOf("liveCourseListModel" to items.map { mapOf("courseId" to it.id, "courseName" to it.name) }))
        }
        backend.route("GET", "/v1/live-classes/folders") { req ->
            val courseIds = ids(req.query["courseIds"])
            if (courseIds.isEmpty()) return@route fail(400, "courseIds is required")
            val parent = req.query["parentFolderId"]?.toIntOrNull()
            ok(folders.filter { it.courseId in courseIds && it.parentId == parent }
                .map { mapOf("folderId" to it.id, "folderName" to it.name) })
        }
    }

    override fun reset() {
        courses.clear()
        folders.clear()
        listOf(
            "Algebra", "Geometry", "Trigonometry", "Calculus", "Statistics", "Physics Mechanics", "Physics Optics",
            "Physics Waves", "Organic Chemistry", "Inorganic Chemistry", "Physical Chemistry", "Botany", "Zoology",
            "English Grammar", "English Literature", "World History", "Geography", "Economics", "Civics",
            "Computer Science", "Python Programming", "Accountancy", "Business Studies", "Psychology", "Sociology"
        ).forEachIndexed { i, name -> courses += Course(i + 1, name) }
        courses.forEach { c ->
            folders += Folder(c.id * 100 + 1, "${c.name} lectures", c.id, null)
            folders += Folder(c.id * 100 + 2, "${c.name} notes", c.id, null)
            folders += Folder(c.id * 100 + 11, "${c.name} week 1", c.id, c.id * 100 + 1)
            folders += Folder(c.id * 100 + 12, "${c.name} week 2", c.id, c.id * 100 + 1)
        }
    }
}
