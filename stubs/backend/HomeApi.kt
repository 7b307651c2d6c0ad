/*
 * The backend replacement's student-home endpoints: bottom tabs (with their icon images), the
 * sticky course card, batch access and joining, coupons, payment gateways and carts.
 */
package backend

import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object HomeApi : Api {
    class Tab(val name: String, val screen: String, val color: Int, val isNew: Int = 0, val isHighlighted: Boolean = false)
    class Batch(val code: String, val name: String, val needsApproval: Boolean) {
        /** Student token → true when active, false while the request waits for approval. */
        val members = mutableMapOf<String, Boolean>()
    }
    class Coupon(val code: String, val percentOff: Int, val courses: Set<String>)
    class Method(val gatewayCode: String, val methodCode: String, val title: String)
    class Cart(val orderId: String, val gatewayCode: String, val courses: List<Int>, val amount: Long, val redemptionId: String?)

    val tabs = mutableListOf<Tab>()
    var cardDismissed = false
    val batches = mutableMapOf<String, Batch>()
    val coupons = mutableMapOf<String, Coupon>()
    /** Redemption id → coupon code, while the coupon is held for a checkout. */
    val holds = mutableMapOf<String, String>()
    val methods = mutableListOf<Method>()
    var defaultGateway = "RAZORPAY"
    val carts = mutableListOf<Cart>()
    val funnelEvents = mutableListOf<Map<String, Any?>>()
    var appSharing: Map<String, String>? = null
    var feedbackDue = false
    private var sequence = 0

    override fun reset() {
        tabs.clear()
        tabs += Tab("Home", "SCREEN_HOME", 0x1565C0)
        tabs += Tab("Batches", "SCREEN_BATCHES", 0x2E7D32)
        tabs += Tab("Chats", "SCREEN_CHATS", 0xF9A825)
        tabs += Tab("Store", "SCREEN_STORE", 0xC62828, isNew = 1)
        tabs += Tab("Profile", "SCREEN_PROFILE", 0x6A1B9A)
        cardDismissed = false
        batches.clear()
        batches["phy101"] = Batch("phy101", "Physics 101", needsApproval = false)
        batches["chem202"] = Batch("chem202", "Chemistry 202", needsApproval = true)
        coupons.clear()
        coupons["WELCOME10"] = Coupon("WELCOME10", 10, setOf("101"))
        holds.clear()
        methods.clear()
        methods += Method("RAZORPAY", "CARD", "Card")
        defaultGateway = "RAZORPAY"
        carts.clear()
        funnelEvents.clear()
        appSharing = null
        feedbackDue = false
        sequence = 0
    }

    private fun student(req: Request) = req.token ?: "guest"
    private fun base(req: Request) = "http://${req.headers["host"]}/"

    override fun routes(backend: Backend) {
        backend.route("GET", "/v1/home/initial") {
            ok(mapOf("toolbarItems" to listOf(mapOf("title" to "Notifications")), "appSharing" to appSharing, "feedbackDue" to feedbackDue))
        }
        backend.route("GET", "/v1/home/tabs") { req ->
            ok(mapOf("data" to mapOf("isReviewer" to 0, "subscription" to mapOf("title" to "Valmera Plus"),
                "tabs" to tabs.mapIndexed { i, t ->
                    mapOf("name" to t.name, "screen" to t.screen, "query" to "", "isNew" to t.isNew, "isHighlighted" to t.isHighlighted,
                        "imageUrl" to "${base(req)}v1/home/tab-icons/$i.png",
                        "selectedImageUrl" to "${base(req)}v1/home/tab-icons/$i-selected.png")
                })))
        }
        backend.route("GET", "/v1/home/tab-icons/{icon}") { req ->
            val icon = req.params.getValue("icon").removeSuffix(".png")
            val tab = tabs.getOrNull(icon.substringBefore("-").toInt()) ?: return@route fail(404, "no such icon")
            Reply(200, png(if (icon.endsWith("-selected")) tab.color else 0x9E9E9E))
        }
        backend.route("GET", "/v1/home/sticky-card") { req ->
            if (cardDismissed) return@route ok(mapOf("data" to null))
            val course = mapOf("courseName" to "Physics Crash Course", "courseList" to listOf(101), "currentAmount" to 49900,
                "couponCode" to "WELCOME10", "isCouponApplied" to true, "courseStringArray" to listOf("101"))
            ok(mapOf("data" to mapOf("bgColor" to "#FFF3E0", "card" to mapOf(
                "title" to "Physics Crash Course", "titleColor" to "#3C4852", "imageUrl" to "${base(req)}v1/home/tab-icons/0.png",
                "emblem1" to mapOf("text" to "10% off with WELCOME10", "color" to "#2E7D32"),
                "cta" to mapOf("deeplink" to mapOf("screen" to "COURSE_OVERVIEW_WEBVIEW", "paramOne" to "${base(req)}courses/101")),
                "cta2" to mapOf("text" to "Buy now", "color" to "#FFFFFF", "bgColor" to "#1565C0", "deeplink" to mapOf(
                    "screen" to "PAYMENT_CHECKOUT", "paramOne" to "101", "paramThree" to "sticky_card",
                    "paramFour" to backend.gson.toJson(course), "paramFive" to "WELCOME10"))))))
        }
        backend.route("POST", "/v1/home/sticky-card/dismiss") {
            cardDismissed = true
            ok(mapOf("message" to "We won't show this course again"))
        }
        backend.route("GET", "/v1/batches/{code}/access") { req ->
            val code = req.params.getValue("code").lowercase()
            if (!code.matches(Regex("[a-z0-9]+"))) return@route fail(400, "Invalid batch code")
            when (batches[code]?.members?.get(student(req))) {
                true -> ok("0")
                false -> ok("1")
                null -> fail(404, "You are not in this batch")
            }
        }
        backend.route("POST", "/v1/batches/join") { req ->
            val batch = batches[req.json.get("code")?.asString?.lowercase()] ?: return@route fail(404, "No batch has this code")
            if (batch.members.containsKey(student(req))) return@route fail(409, "You already joined ${batch.name}")
            batch.members[student(req)] = !batch.needsApproval
            ok(mapOf("message" to if (batch.needsApproval) "Request sent to ${batch.name}" else "Joined ${batch.name}"))
        }
        backend.route("POST", "/v1/coupons/apply") { req ->
            val coupon = coupons[req.json.get("couponCode")?.asString]
            val courses = req.json.getAsJsonArray("courses")?.map { it.asString }.orEmpty()
            when {
                coupon == null -> ok(mapOf("errors" to listOf(mapOf("message" to "This coupon does not exist"))))
                courses.isEmpty() || !coupon.courses.containsAll(courses) ->
                    ok(mapOf("errors" to listOf(mapOf("message" to "This coupon is not valid for this course"))))
                else -> {
                    val id = "red_${++sequence}"
                    holds[id] = coupon.code
                    ok(mapOf("data" to mapOf("redemptionId" to id)))
                }
            }
        }
        backend.route("POST", "/v1/coupons/release") { req ->
            val code = req.json.get("couponCode")?.asString
            if (!holds.values.remove(code)) return@route fail(404, "No hold on this coupon")
            holds.values.removeAll { it == code }
            ok(mapOf("message" to "Coupon released"))
        }
        backend.route("GET", "/v1/payments/gateways") {
            ok(mapOf("response" to mapOf("showModal" to (methods.size > 1), "defaultGatewayCode" to defaultGateway,
                "methods" to methods.map { mapOf("gatewayCode" to it.gatewayCode, "methodCode" to it.methodCode, "title" to it.title) })))
        }
        backend.route("POST", "/v1/carts") { req ->
            val body = req.json
            val gateway = body.get("gatewayCode")?.takeUnless { it.isJsonNull }?.asString
            val courses = body.getAsJsonArray("courseList")?.map { it.asInt }.orEmpty()
            val coupon = body.get("couponCode")?.takeUnless { it.isJsonNull }?.asString
            val redemption = body.get("redemptionId")?.takeUnless { it.isJsonNull }?.asString
            if (gateway !in setOf("RAZORPAY", "TAZAPAY", "RAPIDPAY")) return@route fail(400, "Unknown gateway $gateway")
            if (courses.isEmpty()) return@route fail(400, "No course to buy")
            if (coupon != null && holds[redemption] != coupon) return@route fail(400, "The coupon is not held for this checkout")
            val price = body.get("amount")?.takeUnless { it.isJsonNull }?.asLong ?: return@route fail(400, "No amount")
            val amount = coupon?.let { price * (100 - coupons.getValue(it).percentOff) / 100 } ?: price
            val cart = Cart("order_${++sequence}", gateway!!, courses, amount, redemption)
            carts += cart
            val done = "${base(req)}v1/orders/${cart.orderId}"
            ok(mapOf("gatewayCode" to gateway, "orderId" to cart.orderId, "gatewayOrderId" to "gw_${cart.orderId}",
                "gatewayKey" to "key_test", "gatewayTimeout" to 600, "completeUrl" to "$done/complete?o=1",
                "errorUrl" to "$done/failed?o=1",
                "deepLink" to if (gateway == "RAZORPAY") null else mapOf("screen" to "WEBVIEW", "paramOne" to "$done/pay/${gateway.lowercase()}")))
        }
        backend.route("POST", "/v1/analytics/funnel") { req ->
            funnelEvents += req.json.entrySet().associate { it.key to it.value.toString() }
            ok(mapOf("message" to "recorded"))
        }
    }

    /** A small solid-colour PNG, for the tab icons. */
    private fun png(rgb: Int, size: Int = 24): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0)
            repeat(size) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val t = type.toByteArray()
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(t); out.write(data)
            val crc = CRC32().apply { update(t); update(data) }
            out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
