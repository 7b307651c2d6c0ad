// Stand-in for the 100ms video service behind the 100ms Android SDK (live.hms.video.*), which no
// registry here serves. The rooms live in this process: every HMSSDK that joins a room is listed in
// it, and the HMSSDK calls reach the others through this list (a test can join as another peer).
package live.hms.video.sdk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import live.hms.video.sdk.models.HMSHLSStreamingState
import java.util.Base64

object HMSRoomService {
    /** The roles of the room template that this app's rooms use. */
    val templateRoles = listOf("tutor", "student", "studenthandraise", "studentwebrtc")

    class Room(val id: String) {
        val members = mutableListOf<HMSSDK>()
        var hls: HMSHLSStreamingState? = null
        var locked = false
    }

    /** What an auth token grants: joining [roomId] as [role], as the user [userId]. */
    class Claims(val roomId: String, val role: String, val userId: String)

    private val rooms = HashMap<String, Room>()

    @Synchronized
    fun room(id: String): Room = rooms.getOrPut(id) { Room(id) }

    /** An auth token for [roomId], as the 100ms management API issues it: header.claims.signature. */
    fun token(roomId: String, role: String, userId: String): String {
        val claims = JsonObject().apply {
            addProperty("room_id", roomId)
            addProperty("role", role)
            addProperty("user_id", userId)
        }
        fun enc(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())
        return enc("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + enc(claims.toString()) + ".stand-in"
    }

    /** The claims of [token], or null when it is not a token of this service. */
    fun claims(token: String?): Claims? = try {
        val json = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token!!.split(".")[1]))).asJsonObject
        Claims(json["room_id"].asString, json["role"].asString, json["user_id"].asString)
    } catch (e: Exception) {
        null
    }

    /** Forgets every room, as at a fresh start. */
    @Synchronized
    fun reset() = rooms.clear()
}
