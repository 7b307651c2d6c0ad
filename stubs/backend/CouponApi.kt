package backend

/**
 * The coupon endpoints: the coupons the backend holds (by code, compared ignoring case), whether a
 * code is still free, and whether a percentage discount is within the allowed maximum.
 */
object CouponApi : Api {
    val coupons = linkedMapOf<String, MutableMap<String, Any?>>()
    /** The highest percentage discount the backend accepts. */
    var maxPercentage = 90

    override fun routes(backend: Backend) {
        backend.route("GET", "/v1/coupons/code/{code}") { req ->
            val coupon = coupons[req.params.getValue("code").uppercase()] ?: return@route fail(404, "coupon not found")
            ok(mapOf("data" to mapOf("coupon" to coupon)))
        }
        backend.route("GET", "/v1/coupons/availability") { req ->
            val code = req.query["code"]?.trim().orEmpty()
            if (code.isEmpty()) return@route fail(400, "code is required")
            val coupon = coupons[code.uppercase()]
            ok(mapOf("data" to mapOf("available" to (coupon == null), "coupon" to coupon)))
        }
        backend.route("GET", "/v1/coupons/validate-percentage") { req ->
            val amount = req.query["amount"]?.toIntOrNull() ?: return@route fail(400, "amount must be a number")
            ok(mapOf("data" to mapOf("isMaxPercentageValid" to (amount in 1..maxPercentage))))
        }
    }

    override fun reset() {
        maxPercentage = 90
        coupons.clear()
        coupons["WELCOME50"] = mutableMapOf(
            "code" to "WELCOME50", "name" to "Welcome offer", "couponType" to "PRIVATE",
            "discountType" to "PERCENTAGE", "creditMode" to "DISCOUNT", "amount" to 50, "maxAmount" to 500,
            "minimumCartValueAllowed" to 200, "startDateTime" to "1767225600000", "endDateTime" to "-1",
            "active" to true, "isApplicableToAllStudents" to false, "isApplicableToAllCourses" to false,
            "totalLimit" to -1, "userLimit" to 2, "isVisible" to false
        )
    }
}
