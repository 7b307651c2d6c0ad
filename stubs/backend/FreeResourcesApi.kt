/* Replacement for the backend's free resources: tags, the study material, video and test lists, and a video's status. */
package backend

object FreeResourcesApi : Api {
    class Resource(
        val id: Int, val type: String, val title: String, val tagIds: List<Int>, val orgId: Int = 1,
        val youtubeKey: String? = null, val active: Boolean = true, val inactiveMessage: String? = null
    )

    val tags = linkedMapOf<Int, String>()
    val resources = mutableListOf<Resource>()

    override fun reset() {
        tags.clear()
        tags.putAll(mapOf(5 to "Physics", 2 to "Algebra", 7 to "Chemistry"))
        resources.clear()
        resources += listOf(
            Resource(1, "material", "Algebra notes", listOf(2)),
            Resource(2, "material", "Mechanics notes", listOf(5)),
            Resource(3, "material", "Organic chemistry notes", listOf(7, 5)),
            Resource(11, "video", "Quadratic equations", listOf(2), youtubeKey = "qd8Aq-Eq1"),
            Resource(12, "video", "Newton's laws", listOf(5), youtubeKey = "nwtLaws_02", active = false,
                inactiveMessage = "This video has been withdrawn"),
            Resource(13, "video", "Chemical bonds", listOf(7), youtubeKey = "bonds-003", active = false),
            Resource(21, "test", "Algebra practice test", listOf(2)),
            Resource(22, "test", "Physics mock test", listOf(5))
        )
    }

    private fun list(type: String, tagQuery: String?): List<Map<String, Any?>> {
        val wanted = tagQuery.orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
        return resources.filter { it.type == type && (wanted.isEmpty() || it.tagIds.any { id -> id in wanted }) }.map {
            mapOf("id" to it.id, "title" to it.title, "tags" to it.tagIds.map { id -> mapOf("id" to id, "name" to tags[id]) })
        }
    }

    override fun routes(backend: Backend) {
        backend.route("GET", "/v1/free-resources/tags") { ok(tags.map { (id, name) -> mapOf("id" to id, "name" to name) }) }
        backend.route("GET", "/v1/free-resources/study-material") { ok(list("material", it.query["tags"])) }
        backend.route("GET", "/v1/free-resources/videos") { ok(list("video", it.query["tags"])) }
        backend.route("GET", "/v1/free-resources/tests") { ok(list("test", null)) }
        backend.route("GET", "/v1/free-resources/resource-status") { req ->
            val videoId = req.query["videoId"]
            val orgId = req.query["orgId"]?.toIntOrNull()
            val video = resources.firstOrNull {
                it.type == "video" && it.orgId == orgId && (it.id.toString() == videoId || it.youtubeKey == videoId)
            } ?: return@route fail(404, "no such video")
            ok(mapOf(
                "resourceStatusData" to mapOf("videoStatus" to if (video.active) 1 else 0),
                "youtubeKey" to video.youtubeKey,
                "message" to if (video.active) null else video.inactiveMessage
            ))
        }
    }
}
