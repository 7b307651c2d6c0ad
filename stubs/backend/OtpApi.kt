/*
 * Replacement for the backend's login endpoints: the organisation's settings, and one-time codes
 * (generate, retry, verify). There is no SMS gateway or mail server: each code is "sent" into the
 * backend's outbox (printed), where a tester reads it.
 */
package backend

import java.security.SecureRandom
import java.util.UUID

object OtpApi : Api {
    private class Session(val id: Long, val orgId: Int, val contact: String, var code: String, var retries: Int = 0)
    /** A user of the app: [type] 1 is a student, 3 a tutor; [permissions] name what the user may do (RECHARGE: buy SMS and live hours). */
    private class User(val id: Int, val name: String, val type: Int, val permissions: List<String> = emptyList(), var token: String? = null)

    private const val TYPE_STUDENT = 1
    private const val TYPE_TUTOR = 3
    private val random = SecureRandom()
    private val orgs = mutableMapOf<Int, Map<String, Any?>>()
    /** Each organisation's details that a login hands its users: where they get help and support. */
    private val orgDetails = mutableMapOf<Int, Map<String, Any?>>()
    private val sessions = mutableMapOf<Long, Session>()
    private val users = mutableMapOf<String, User>()
    /** Numbers the SMS gateway can't reach: a code for them answers 424 (log in another way). */
    private val undeliverable = mutableSetOf<String>()
    private var nextSession = 1L
    private var nextUser = 100

    override fun reset() {
        orgs.clear(); orgDetails.clear(); sessions.clear(); users.clear(); undeliverable.clear()
        nextSession = 1L; nextUser = 100
        orgs[1] = mapOf(
            "countryISO" to "91", "retryOtpCount" to 3, "toShowAlternateOption" to 1, "isManualOtp" to 1,
            "otpHeading" to "About your code",
            "otpDescriptionForMobile" to "We send a 4 digit code by SMS to the number you entered. It is valid for one login.",
            "otpDescriptionForEmail" to "We send a 4 digit code to the e-mail address you entered. It is valid for one login."
        )
        orgDetails[1] = mapOf(
            "helpAndSupport" to mapOf("deeplink" to mapOf("paramOne" to "https://help.valmera.local/support"), "isRedirect" to false)
        )
        users["9000000001"] = User(1, "Asha Rao", TYPE_STUDENT)
        // The tutor of the live sessions (LiveApi's tutor user 9).
        users["9000000009"] = User(9, "Ravi Menon", TYPE_TUTOR, listOf("RECHARGE"))
        undeliverable += "5550000000"
    }

    override fun routes(backend: Backend) {
        backend.route("GET", "/v1/organizations/{orgId}/settings") { req ->
            orgs[req.params["orgId"]!!.toInt()]?.let { ok(mapOf("data" to it)) } ?: fail(404, "no such organisation")
        }
        backend.route("POST", "/v1/otp/generate") { req ->
            val j = req.json
            val orgId = j["orgId"].asInt
            val contact = j["contact"].asString
            val org = orgs[orgId] ?: return@route fail(404, "no such organisation")
            invalid(contact, j["otpType"].asInt)?.let { return@route fail(400, it) }
            if (contact in undeliverable) return@route fail(424, "the code could not be delivered to this number")
            val session = Session(nextSession++, orgId, contact, newCode())
            sessions[session.id] = session
            deliver(backend, req, session)
            ok(mapOf("sessionId" to session.id, "isManualOtp" to org["isManualOtp"]))
        }
        backend.route("POST", "/v1/otp/retry") { req ->
            val j = req.json
            val orgId = j["orgId"].asInt
            val org = orgs[orgId] ?: return@route fail(404, "no such organisation")
            val session = sessions.values.lastOrNull { it.orgId == orgId && it.contact == j["contact"].asString }
                ?: return@route fail(404, "no code was requested for this contact")
            if (session.retries >= org["retryOtpCount"] as Int) return@route fail(429, "no retries left")
            session.retries++
            session.code = newCode()
            deliver(backend, req, session)
            ok(mapOf("sessionId" to session.id, "isManualOtp" to org["isManualOtp"]))
        }
        backend.route("POST", "/v1/otp/verify") { req ->
            val j = req.json
            val session = sessions[j["sessionId"].asLong]
            if (session == null || session.contact != j["contact"].asString || session.orgId != j["orgId"].asInt) {
                return@route fail(404, "no code was sent for this login")
            }
            if (session.code != j["otp"].asString) return@route fail(400, "wrong code")
            sessions.remove(session.id)
            val user = users.getOrPut(session.contact) { User(nextUser++, session.contact, TYPE_STUDENT) }
            user.token = UUID.randomUUID().toString()
            ok(mapOf(
                "token" to user.token,
                "user" to mapOf("id" to user.id, "name" to user.name, "type" to user.type, "permissions" to user.permissions),
                "organizationDetails" to orgDetails[session.orgId]
            ))
        }
    }

    private fun invalid(contact: String, otpType: Int): String? = when {
        otpType == 1 && !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(contact) -> "invalid e-mail address"
        otpType == 0 && !Regex("^\\d{6,15}$").matches(contact) -> "invalid mobile number"
        else -> null
    }

    private fun newCode() = "%04d".format(random.nextInt(10000))

    private fun deliver(backend: Backend, req: Request, session: Session) {
        val j = req.json
        val text = "${session.code} is your Valmera login code."
        val number = "+${j["country"]?.asString.orEmpty()}-${session.contact}"
        backend.send(
            when {
                j["otpType"].asInt == 1 -> "Mail to ${session.contact}: $text"
                j["viaCall"]?.asBoolean == true -> "Call to $number: $text"
                // The SMS Retriever hands an SMS to the app whose hash ends it.
                else -> "SMS to $number: <#> $text ${j["appSignature"]?.takeIf { !it.isJsonNull }?.asString.orEmpty()}".trim()
            }
        )
    }
}
