package backend

import kotlin.math.abs

/**
 * The tutor's SMS and live-streaming hours: their balances, prices and paid recharges. A recharge is
 * accepted once per payment id, for at least the minimum pack and for the amount its units cost.
 */
object RechargeApi : Api {
    const val MINIMUM_SMS = 100
    const val PER_SMS_COST = 20 // hundredths
    const val MINIMUM_LIVE = 5
    const val PER_LIVE_COST = 50f
    const val TAX = 18f

    /** The SMS pack and price, and the tax on live hours (none when null), that the backend serves now. */
    var minimumSms = MINIMUM_SMS
    var perSmsCost = PER_SMS_COST
    var liveTax: Float? = TAX
    var smsLeft = 0L
    var hoursLeft = 0L
    var negativeCredits = 0L
    private val payments = mutableSetOf<String>()

    override fun reset() {
        minimumSms = MINIMUM_SMS
        perSmsCost = PER_SMS_COST
        liveTax = TAX
        smsLeft = 500
        hoursLeft = 0
        negativeCredits = 3
        payments.clear()
    }

    private fun smsDetails() = mapOf("data" to mapOf(
        "smsLeft" to smsLeft, "minimumSMS" to minimumSms, "perSmsCost" to perSmsCost, "tax" to TAX,
        "text" to "Each SMS costs ${perSmsCost / 100.0}, taxes extra. Packs start at $minimumSms SMS."))

    private fun liveDetails() = mapOf("data" to mapOf(
        "durationLeft" to "$hoursLeft hrs", "minimumLive" to MINIMUM_LIVE, "perLiveCost" to PER_LIVE_COST, "tax" to liveTax,
        "negativeCredits" to negativeCredits,
        "text" to "Each hour costs $PER_LIVE_COST, taxes extra. Hours used beyond the balance are owed first."))

    /** Checks a recharge of [count] units that cost [amount] hundredths each, plus [tax] per cent, and returns an error answer, or null. */
    private fun check(req: Request, minimum: Long, amount: Double, tax: Float = TAX): Reply? {
        val id = req.json.get("razorpayPaymentId")?.asString
        val count = req.json.get("count")?.asLong ?: 0
        val paid = req.json.get("amount")?.asLong ?: 0
        return when {
            id.isNullOrBlank() -> fail(400, "payment id is missing")
            id in payments -> fail(409, "this payment was already used")
            count < minimum -> fail(400, "minimum recharge is $minimum")
            abs(paid - amount * count * (100 + tax) / 100) > 1 -> fail(400, "amount paid does not match the price")
            else -> null.also { payments += id }
        }
    }

    override fun routes(backend: Backend) {
        backend.route("GET", "/v2/tutor/sms/details") { ok(smsDetails()) }
        backend.route("POST", "/v2/tutor/sms/recharge") { req ->
            check(req, minimumSms.toLong(), perSmsCost.toDouble()) ?: run {
                smsLeft += req.json.get("count").asLong
                ok(smsDetails())
            }
        }
        backend.route("GET", "/v2/tutor/live/details") { ok(liveDetails()) }
        backend.route("POST", "/v2/tutor/live/recharge") { req ->
            check(req, negativeCredits + MINIMUM_LIVE, PER_LIVE_COST * 100.0, liveTax ?: 0f) ?: run {
                hoursLeft += req.json.get("count").asLong - negativeCredits
                negativeCredits = 0
                ok(liveDetails())
            }
        }
    }
}
