package backend

import com.google.gson.JsonObject

/**
 * The free tests: the tests and folders a tutor has added to the free resources, each with its parent
 * folder, start and optional end (epoch ms) and attempts (-1: unlimited).
 */
object FreeTestApi : Api {
    /** The added items by id, as the app sent them. */
    val items = linkedMapOf<String, JsonObject>()

    override fun routes(backend: Backend) {
        backend.route("POST", "/v1/free-tests/items") { req ->
            val id = req.json.get("id")?.asString ?: return@route fail(400, "id is required")
            invalid(req.json)?.let { return@route it }
            items[id] = req.json.deepCopy()
            ok(items[id])
        }
        backend.route("PUT", "/v1/free-tests/items/{id}") { req ->
            val item = items[req.params["id"]] ?: return@route fail(404, "no such test")
            invalid(req.json)?.let { return@route it }
            for (key in listOf("parentFolderId", "epochStartTime", "epochEndTime", "noOfAttempts")) {
                if (req.json.has(key)) item.add(key, req.json.get(key)) else item.remove(key)
            }
            ok(item)
        }
    }

    /** The error answer for a timeline that can't be kept: no start, an end not after the start, attempts neither -1 nor 1 or more. */
    private fun invalid(body: JsonObject): Reply? {
        val start = body.get("epochStartTime")?.asLong ?: return fail(400, "a start time is required")
        val end = body.get("epochEndTime")?.asLong
        if (end != null && end <= start) return fail(400, "the end time must be after the start time")
        val attempts = body.get("noOfAttempts")?.asInt ?: -1
        if (attempts != -1 && attempts < 1) return fail(400, "attempts must be -1 (unlimited) or at least 1")
        return null
    }

    override fun reset() {
        items.clear()
        items["test-201"] = JsonObject().apply {
            addProperty("id", "test-201")
            addProperty("name", "Algebra weekly test")
            addProperty("type", "test")
            addProperty("parentFolderId", "folder-1")
            addProperty("epochStartTime", 1893456000000L)
            addProperty("epochEndTime", 1893542400000L)
            addProperty("noOfAttempts", 2)
        }
    }
}
