/*
 * Replacement for the app's live-class endpoints: the live sessions, each with its 100ms room, who
 * joined it, and its end. Tokens for the rooms come from the 100ms stand-in's room service.
 */
package backend

import live.hms.video.sdk.HMSRoomService

object LiveApi : Api {
    class Session(val id: Int, val title: String, val tutorId: String, val roomId: String, val hybrid: Boolean = false) {
        var started = false
        var ended = false
        /** How long the class is planned to run, in milliseconds. */
        var expectedDuration = 3600000L
        /** "TUTOR_ONLY" while the tutor keeps the students' messages private. */
        var privateChatStatus: String? = null
        val students = linkedSetOf<String>()
    }

    val sessions = linkedMapOf<Int, Session>()

    override fun reset() {
        sessions.clear()
        // The scheduled classes the app's tutors and students open.
        listOf(Session(101, "Algebra live", "9", "room-101"), Session(102, "Physics doubts", "9", "room-102"),
            Session(103, "Hybrid revision", "9", "room-103", hybrid = true))
            .forEach { sessions[it.id] = it }
    }

    private fun session(id: String?): Session? = id?.toIntOrNull()?.let { sessions[it] }

    private fun joinData(s: Session, role: String, userId: String) = mapOf(
        "meetingUrl" to "https://meet.valmera.local/${s.roomId}",
        "roomId" to s.roomId,
        "streamKey" to "key-${s.id}",
        "token" to HMSRoomService.token(s.roomId, role, userId),
        "hasRecording" to mapOf("video" to false, "hls" to false),
        "allowHandraise" to true,
        // While the room's broadcast runs, its address, as the room holds it.
        "hlsUrl" to HMSRoomService.room(s.roomId).hls?.takeIf { it.running }?.variants?.firstOrNull()?.hlsStreamUrl,
        "rejoinDelay" to 3,
        "echoCancellation" to true,
        "screenMirroring" to false,
        "hideStudentCount" to false,
        "zeroLag" to false,
        "doubleStudentCount" to false,
        "entityType" to "liveClass",
        "hybridSession" to s.hybrid,
        // Private chat: a student's chat is no longer open to the room (the tutor only); the tutor's stays open.
        "metadata" to s.privateChatStatus?.let { mapOf("session" to mapOf("privateChatStatus" to it, "chat" to (role == "tutor"))) }
    )

    override fun routes(backend: Backend) {
        // The tutor creates (starts) the session: its room opens for the students.
        backend.route("POST", "/v1/live/sessions/{id}/start") { req ->
            val s = session(req.params["id"]) ?: return@route fail(404, "no such live session")
            if (s.ended) return@route fail(424, "the live session has ended")
            s.started = true
            ok(mapOf("message" to "success", "roomId" to s.roomId))
        }
        // Joining: a tutor of the session joins as "tutor", anyone else as "student".
        backend.route("POST", "/v1/live/sessions/join") { req ->
            val s = session(req.json["sessionId"]?.takeIf { !it.isJsonNull }?.asString)
                ?: return@route fail(404, "no such live session")
            if (s.ended) return@route fail(424, "the live session has ended")
            val userId = req.json["userId"]?.takeIf { !it.isJsonNull }?.asString
                ?: return@route fail(400, "userId is required")
            val role = if (userId == s.tutorId) "tutor" else "student"
            if (role == "student") s.students += userId
            ok(mapOf("data" to joinData(s, role, userId)))
        }
        // The tutor's private-chat choice, kept on the session for everyone who joins.
        backend.route("POST", "/v1/live/sessions/{id}/private-chat") { req ->
            val s = session(req.params["id"]) ?: return@route fail(404, "no such live session")
            if (req.json["userId"]?.takeIf { !it.isJsonNull }?.asString != s.tutorId) return@route fail(403, "only the tutor sets private chat")
            s.privateChatStatus = req.json["privateChatStatus"]?.takeIf { !it.isJsonNull }?.asString
            ok(mapOf("message" to "success"))
        }
        backend.route("GET", "/v1/live/sessions/{id}") { req ->
            val s = session(req.params["id"]) ?: return@route fail(404, "no such live session")
            ok(mapOf("existingData" to mapOf("title" to s.title, "type" to 1, "isWeb" to 0, "isSchedule" to 1,
                "batchCode" to "", "expectedDuration" to s.expectedDuration, "streamKey" to "key-${s.id}")))
        }
        backend.route("POST", "/v1/live/sessions/{id}/end") { req ->
            val s = session(req.params["id"]) ?: return@route fail(404, "no such live session")
            if (s.ended) return@route fail(424, "the live session has ended")
            // The tutor ends the session for everyone; a student only leaves it.
            val userId = req.json["userId"]?.takeIf { !it.isJsonNull }?.asString
            if (userId == s.tutorId) s.ended = true else if (!s.students.remove(userId)) return@route fail(403, "not in this session")
            ok(mapOf("data" to mapOf<String, Any>()))
        }
        // The playable address of the session's HLS stream: the room's own address, signed.
        backend.route("POST", "/v1/live/sessions/{id}/stream-url") { req ->
            val s = session(req.params["id"]) ?: return@route fail(404, "no such live session")
            if (s.ended) return@route fail(424, "the live session has ended")
            val url = req.json["url"]?.takeIf { !it.isJsonNull }?.asString
            val hls = HMSRoomService.room(s.roomId).hls
            if (hls?.running != true) return@route fail(424, "the session is not streaming")
            if (url.isNullOrBlank() || hls.variants.orEmpty().none { it.hlsStreamUrl == url }) return@route fail(400, "not a stream of this session")
            ok(mapOf("data" to url + (if ('?' in url) "&" else "?") + "sig=" + Integer.toHexString((url + s.id).hashCode())))
        }
        backend.route("GET", "/v1/live/sessions/{id}/students") { req ->
            val s = session(req.params["id"]) ?: return@route fail(404, "no such live session")
            ok(mapOf("data" to mapOf("activeStudents" to s.students.size), "message" to "ok", "status" to "success"))
        }
    }
}
