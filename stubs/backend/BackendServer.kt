// Stands in for the app's PHP backend (the endpoints of ApiService) and, through `outbox`, for the SMS gateway that
// delivers login OTPs. JDK HttpServer + Gson, state in memory, loaded fresh from seed.json for every instance.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/** A refusal: answered as HTTP 200 {"success":false,"message":...}, which is how the app reads errors. */
internal class ApiError(message: String) : RuntimeException(message)

internal fun refuse(message: String): Nothing = throw ApiError(message)

internal class Req(val query: Map<String, String>, val body: JsonObject) {
    fun str(k: String): String? = query[k]?.trim()?.takeIf { it.isNotEmpty() }
    fun int(k: String): Int? = str(k)?.toIntOrNull()
    fun dbl(k: String): Double? = str(k)?.toDoubleOrNull()
}

private fun JsonObject.el(k: String): JsonElement? = get(k)?.takeIf { it.isJsonPrimitive }
internal fun JsonObject.s(k: String): String = el(k)?.asString?.trim() ?: ""
internal fun JsonObject.sn(k: String): String? = s(k).takeIf { it.isNotEmpty() }
internal fun JsonObject.i(k: String): Int? = el(k)?.let { runCatching { it.asInt }.getOrNull() }
internal fun JsonObject.d(k: String): Double? = el(k)?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.b(k: String): Boolean = el(k)?.let { it.asString == "true" || it.asString == "1" } ?: false
internal fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject

private val MOBILE = Regex("\\d{10}")
private val PINCODE = Regex("\\d{6}")
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private fun now(): String = LocalDateTime.now().format(STAMP)
private fun round2(x: Double) = Math.round(x * 100) / 100.0
private fun money(x: Double) = if (x == Math.floor(x)) "₹%.0f".format(x) else "₹%.2f".format(x)
private fun ok(vararg p: Pair<String, Any?>): Map<String, Any?> = linkedMapOf("success" to true, *p)
private fun <T> nextId(list: List<T>, id: (T) -> Int) = (list.maxOfOrNull(id) ?: 0) + 1

class BackendServer(private val seedFile: File = File("stubs/backend/seed.json")) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var db: Seed = gson.fromJson(seedFile.readText(), Seed::class.java)
    private val lock = Any()
    private val random = SecureRandom()
    private val sms = mutableListOf<String>()
    private val otps = mutableMapOf<String, Otp>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    /** Standalone runs print each SMS so a person can log in. */
    var echoSms = false

    private class Otp(val code: String, val expires: Long, var tries: Int = 0)

    val outbox: List<String> get() = synchronized(lock) { sms.toList() }

    fun lastOtp(mobile: String): String? =
        outbox.lastOrNull { it.startsWith("+91$mobile:") }?.substringAfterLast(' ')

    /** The FCM token the app last uploaded for the user with this mobile. */
    fun fcmToken(mobile: String): String? = synchronized(lock) { db.users.find { it.mobile == mobile }?.fcm_token }

    /** Back to the seeded state, with an empty outbox. */
    fun reset() = synchronized(lock) {
        db = gson.fromJson(seedFile.readText(), Seed::class.java)
        sms.clear()
        otps.clear()
    }

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        pool = p
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private val routes: Map<String, Pair<String, (Req) -> Any>> = mapOf(
        "request_otp.php" to ("POST" to ::requestOtp),
        "verify_otp.php" to ("POST" to ::verifyOtp),
        "user_update_fcm_token.php" to ("POST" to ::updateFcmToken),
        "get_zone_by_location.php" to ("GET" to ::zoneByLocation),
        "categories.php" to ("GET" to ::categories),
        "sub_categories.php" to ("GET" to ::subCategories),
        "services.php" to ("GET" to ::services),
        "search_services.php" to ("GET" to ::searchServices),
        "home_highlight_categories.php" to ("GET" to ::highlightGroups),
        "service_details.php" to ("GET" to ::serviceDetails),
        "get_notifications.php" to ("GET" to ::notifications),
        "user_addresses.php" to ("GET" to ::addresses),
        "add_user_address.php" to ("POST" to ::addAddress),
        "update_user_address.php" to ("POST" to ::updateAddress),
        "delete_user_address.php" to ("POST" to ::deleteAddress),
        "create_booking.php" to ("POST" to ::createBooking),
        "my_bookings.php" to ("GET" to ::myBookings),
        "booking_status.php" to ("GET" to ::bookingStatus),
        "booking_services.php" to ("GET" to ::bookingServices),
        "get_booking_estimate.php" to ("GET" to ::bookingEstimate),
        "user_accept_estimate.php" to ("POST" to ::acceptEstimate),
        "user_reject_estimate.php" to ("POST" to ::rejectEstimate),
        "user_submit_rating.php" to ("POST" to ::submitRating),
        "get_user_wallet.php" to ("GET" to ::wallet),
        "rent_items.php" to ("GET" to ::rentItems),
        "rent_quote.php" to ("POST" to ::rentQuote),
        "create_rent_booking.php" to ("POST" to ::createRentBooking),
        "my_rent_bookings.php" to ("GET" to ::myRentBookings),
    )

    private fun serve(ex: HttpExchange) {
        var code = 200
        val reply: Any = try {
            val route = routes[ex.requestURI.path.substringAfterLast('/')]
            when {
                route == null -> { code = 404; mapOf("success" to false, "message" to "Not found") }
                route.first != ex.requestMethod -> { code = 405; mapOf("success" to false, "message" to "Method not allowed") }
                else -> {
                    val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                        val kv = it.split('=', limit = 2)
                        URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
                    }
                    val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (raw.isBlank()) JsonObject() else
                        runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() ?: refuse("Invalid JSON body")
                    synchronized(lock) { route.second(Req(query, body)) }
                }
            }
        } catch (e: ApiError) {
            mapOf("success" to false, "message" to e.message)
        } catch (e: Exception) {
            code = 500
            mapOf("success" to false, "message" to "Server error: ${e.message}")
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- helpers ----
    private fun user(id: Int?): User = db.users.find { it.id == id } ?: refuse("User not found")
    private fun service(id: Int?): Service? = db.services.find { it.id == id }
    private fun inZone(s: Service, zone: Int?) = s.active && (zone == null || zone in s.zone_ids)
    private fun booking(user: User, id: Int?): Booking =
        db.bookings.find { it.id == id && it.user_id == user.id } ?: refuse("Booking not found")
    private fun ownedAddress(user: User, id: Int?): Address =
        db.addresses.find { it.id == id && it.user_id == user.id } ?: refuse("Address not found")
    private fun serviceNames(b: Booking) = b.items.mapNotNull { service(it.service_id)?.name }.distinct().joinToString(", ")

    private fun notify(userId: Int, title: String, message: String) {
        db.notifications += Notification(nextId(db.notifications) { it.id }, userId, title, message, 0, now())
    }

    private fun discounted(s: Service): Double {
        val v = s.discount_value ?: 0.0
        return when {
            s.discount_type.isNullOrBlank() || v <= 0 -> s.base_price
            s.discount_type.equals("percent", true) -> maxOf(0.0, round2(s.base_price * (1 - v / 100)))
            else -> maxOf(0.0, s.base_price - v)
        }
    }

    private fun avg(reviews: List<Review>) = Math.round(reviews.map { it.rating }.average() * 10) / 10.0

    private fun serviceDto(s: Service): Map<String, Any?> {
        val reviews = db.reviews.filter { it.service_id == s.id }
        return mapOf(
            "id" to s.id, "name" to s.name, "short_desc" to s.short_desc, "base_price" to s.base_price,
            "approx_duration_min" to s.approx_duration_min, "thumb_image" to s.thumb_image, "total_booked" to s.total_booked,
            "avg_rating" to if (reviews.isEmpty()) null else avg(reviews),
            "rating_count" to reviews.size, "discount_type" to s.discount_type, "discount_value" to s.discount_value,
            "category_id" to s.category_id, "sub_category_id" to s.sub_category_id,
        )
    }

    private fun textMatch(s: Service, q: String): Boolean {
        val text = listOfNotNull(s.name, s.short_desc, db.categories.find { it.id == s.category_id }?.name,
            db.sub_categories.find { it.id == s.sub_category_id }?.name).joinToString(" ").lowercase()
        // Every word of the query must start a word of the text: "plumb" finds Plumbing, "ac" does not find Machine.
        return q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { Regex("\\b" + Regex.escape(it)).containsMatchIn(text) }
    }

    private fun addressDto(a: Address) = mapOf(
        "id" to a.id, "label" to a.label, "house_no" to a.house_no, "landmark" to a.landmark, "address_line" to a.address_line,
        "city" to a.city, "pincode" to a.pincode, "latitude" to a.latitude, "longitude" to a.longitude,
        "is_default" to a.is_default, "contact_mobile" to a.contact_mobile,
    )

    private fun makeDefault(a: Address) {
        db.addresses.filter { it.user_id == a.user_id }.forEach { it.is_default = 0 }
        a.is_default = 1
    }

    /** Fills an address from the request's label/house_no/.../latitude fields, checking the required ones. */
    private fun fillAddress(a: Address, o: JsonObject) {
        val line = o.s("address_line")
        val city = o.s("city")
        val pincode = o.s("pincode")
        if (listOf(line, city, pincode).any { it.isEmpty() || it == "-" }) refuse("Please enter address, city and pincode")
        if (!PINCODE.matches(pincode)) refuse("Please enter a valid 6-digit pincode")
        a.label = o.s("label").lowercase().ifEmpty { "home" }
        a.house_no = o.sn("house_no"); a.landmark = o.sn("landmark")
        a.address_line = line; a.city = city; a.pincode = pincode
        a.latitude = o.d("latitude"); a.longitude = o.d("longitude")
    }

    private fun addNewAddress(user: User, o: JsonObject): Address {
        val a = Address(id = nextId(db.addresses) { it.id }, user_id = user.id)
        fillAddress(a, o)
        val mobile = o.sn("contact_mobile")
        if (mobile != null && !MOBILE.matches(mobile)) refuse("Please enter a valid 10-digit contact number")
        a.contact_mobile = mobile
        val first = db.addresses.none { it.user_id == user.id }
        db.addresses += a
        if (o.b("is_default") || first) makeDefault(a)
        return a
    }

    /** A booking's address: a saved one by address_id (the user's own), else the typed one, saved for next time. */
    private fun bookingAddress(user: User, o: JsonObject): Address {
        val id = o.i("address_id")
        return if (id != null && id > 0) ownedAddress(user, id) else addNewAddress(user, o)
    }

    private fun slot(o: JsonObject?): Pair<String, String> {
        if (o == null) refuse("Please select date and time slot")
        val date = runCatching { LocalDate.parse(o.s("date")) }.getOrNull() ?: refuse("Please select a valid date")
        val time = runCatching { LocalTime.parse(o.s("time")) }.getOrNull() ?: refuse("Please select a valid time slot")
        if (date.isBefore(LocalDate.now())) refuse("Please select today or a later date")
        if (date == LocalDate.now() && time.isBefore(LocalTime.now())) refuse("This slot has already passed, please pick another")
        return o.s("date") to o.s("time")
    }

    // ---- login ----
    private fun requestOtp(r: Req): Any {
        val mobile = r.body.s("mobile")
        if (!MOBILE.matches(mobile)) refuse("Please enter a valid 10-digit mobile number")
        val code = (100000 + random.nextInt(900000)).toString()
        otps[mobile] = Otp(code, System.currentTimeMillis() + 10 * 60_000)
        val line = "+91$mobile: Your OTP is $code"
        sms += line
        if (echoSms) println("[sms] $line")
        return ok("message" to "OTP sent to +91 ******${mobile.takeLast(4)}")
    }

    private fun verifyOtp(r: Req): Any {
        val mobile = r.body.s("mobile")
        val code = r.body.s("otp")
        if (!MOBILE.matches(mobile)) refuse("Please enter a valid 10-digit mobile number")
        val otp = otps[mobile] ?: refuse("Please request an OTP first")
        if (System.currentTimeMillis() > otp.expires) { otps.remove(mobile); refuse("OTP expired, please request a new one") }
        if (code != otp.code) {
            if (++otp.tries >= 5) { otps.remove(mobile); refuse("Too many wrong attempts, please request a new OTP") }
            refuse("Invalid OTP")
        }
        otps.remove(mobile)
        val user = db.users.find { it.mobile == mobile } ?: User(nextId(db.users) { it.id }, mobile = mobile, created_at = now()).also {
            db.users += it
            notify(it.id, "Welcome to Taldatix", "Your account is ready. Book your first service today!")
        }
        user.token = (1..32).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
        return ok("message" to "Login successful", "token" to user.token,
            "user" to mapOf("id" to user.id, "name" to user.name, "mobile" to user.mobile, "email" to user.email))
    }

    private fun updateFcmToken(r: Req): Any {
        val user = user(r.body.i("user_id"))
        user.fcm_token = r.body.sn("fcm_token") ?: refuse("fcm_token is required")
        user.platform = r.body.sn("platform") ?: "android"
        return ok("message" to "Token saved")
    }

    // ---- catalogue ----
    private fun zoneByLocation(r: Req): Any {
        val lat = r.dbl("lat") ?: refuse("lat and lng are required")
        val lng = r.dbl("lng") ?: refuse("lat and lng are required")
        val z = db.zones.find { lat in it.min_lat..it.max_lat && lng in it.min_lng..it.max_lng }
            ?: refuse("Sorry, we don't serve this location yet")
        return ok("zone_id" to z.id, "zone_name" to z.name, "city" to z.city)
    }

    private fun categories(r: Req): Any = ok("categories" to db.categories.sortedBy { it.sort_order }
        .map { mapOf("id" to it.id, "name" to it.name, "icon" to it.icon, "sort_order" to it.sort_order) })

    private fun subCategories(r: Req): Any {
        val cat = r.int("category_id") ?: refuse("category_id is required")
        return ok("sub_categories" to db.sub_categories.filter { it.category_id == cat }
            .map { mapOf("id" to it.id, "name" to it.name, "icon" to it.icon, "category_id" to it.category_id) })
    }

    private fun services(r: Req): Any {
        val cat = r.int("category_id")?.takeIf { it > 0 }
        val sub = r.int("sub_category_id")?.takeIf { it > 0 }
        val zone = r.int("zone_id")?.takeIf { it > 0 }
        val q = r.str("q")
        return ok("services" to db.services.filter {
            inZone(it, zone) && (cat == null || it.category_id == cat) && (sub == null || it.sub_category_id == sub) &&
                (q == null || textMatch(it, q))
        }.map(::serviceDto))
    }

    private fun searchServices(r: Req): Any {
        val q = r.str("q") ?: refuse("Please type something to search")
        val zone = r.int("zone_id")?.takeIf { it > 0 }
        val limit = (r.int("limit") ?: 30).coerceIn(1, 100)
        val found = db.services.filter { inZone(it, zone) && textMatch(it, q) }
            .sortedWith(compareBy<Service> { !it.name.contains(q, true) }.thenByDescending { it.total_booked })
            .take(limit)
        return ok("services" to found.map(::serviceDto), "message" to if (found.isEmpty()) "No services found for \"$q\"" else null)
    }

    private fun highlightGroups(r: Req): Any {
        val zone = r.int("zone_id")?.takeIf { it > 0 }
        val groups = db.highlight_groups
            .filter { zone == null || it.zone_ids.isEmpty() || zone in it.zone_ids }
            .sortedWith(compareBy({ it.sort_order }, { it.id }))
            .mapNotNull { g ->
                val services = g.service_ids.mapNotNull { id -> service(id)?.takeIf { inZone(it, zone) } }
                val cats = g.category_ids.mapNotNull { id -> db.categories.find { it.id == id } }
                    .filter { c -> db.services.any { it.category_id == c.id && inZone(it, zone) } }
                if (services.isEmpty() && cats.isEmpty()) null else mapOf(
                    "id" to g.id, "title" to g.title, "icon" to g.icon, "sort_order" to g.sort_order,
                    "categories" to cats.map { mapOf("id" to it.id, "name" to it.name, "icon" to it.icon, "sort_order" to it.sort_order) },
                    "services" to services.map(::serviceDto),
                )
            }
        return ok("groups" to groups)
    }

    private fun serviceDetails(r: Req): Any {
        val s = service(r.int("service_id"))?.takeIf { it.active } ?: refuse("Service not found")
        val reviews = db.reviews.filter { it.service_id == s.id }.sortedWith(compareByDescending<Review> { it.created_at }.thenByDescending { it.id })
        val count = { n: Int -> reviews.count { it.rating == n } }
        return ok(
            "service" to mapOf("id" to s.id, "name" to s.name, "short_desc" to s.short_desc, "base_price" to s.base_price,
                "approx_duration_min" to s.approx_duration_min, "thumb_image" to s.thumb_image),
            "avg_rating" to if (reviews.isEmpty()) 0.0 else avg(reviews),
            "rating_count" to reviews.size,
            "breakdown" to mapOf("star5" to count(5), "star4" to count(4), "star3" to count(3), "star2" to count(2), "star1" to count(1)),
            "reviews" to reviews.map { mapOf("user_name" to (it.user_name ?: "Customer"), "rating" to it.rating, "comment" to it.comment, "created_at" to it.created_at) },
            "rate_cards" to db.rate_cards.filter { it.service_id == s.id }.map { mapOf("id" to it.id, "title" to it.title, "amount" to it.amount, "note" to it.note) },
            "parts" to db.parts.filter { it.category_id == s.category_id }.map {
                mapOf("id" to it.id, "name" to it.name, "unit" to it.unit, "price" to it.price, "labour_charge" to it.labour_charge,
                    "part_category_id" to it.part_category_id, "part_category_name" to it.part_category_name)
            },
        )
    }

    // ---- user data ----
    private fun notifications(r: Req): Any {
        val user = user(r.int("user_id"))
        val limit = (r.int("limit") ?: 50).coerceIn(1, 200)
        return ok("items" to db.notifications.filter { it.user_id == user.id }
            .sortedWith(compareByDescending<Notification> { it.created_at }.thenByDescending { it.id }).take(limit)
            .map { mapOf("id" to it.id, "title" to it.title, "message" to it.message, "is_read" to it.is_read, "created_at" to it.created_at) })
    }

    private fun wallet(r: Req): Any = ok("balance" to user(r.int("user_id")).wallet_balance)

    private fun addresses(r: Req): Any {
        val user = user(r.int("user_id"))
        return ok("addresses" to db.addresses.filter { it.user_id == user.id }
            .sortedWith(compareByDescending<Address> { it.is_default }.thenByDescending { it.id }).map(::addressDto))
    }

    private fun addAddress(r: Req): Any {
        val a = addNewAddress(user(r.body.i("user_id")), r.body)
        return ok("message" to "Address saved", "address_id" to a.id)
    }

    private fun updateAddress(r: Req): Any {
        val a = ownedAddress(user(r.body.i("user_id")), r.body.i("address_id"))
        fillAddress(a, r.body)
        if (r.body.b("is_default")) makeDefault(a) else a.is_default = 0
        return ok("message" to "Address updated")
    }

    private fun deleteAddress(r: Req): Any {
        val user = user(r.body.i("user_id"))
        val a = ownedAddress(user, r.body.i("address_id"))
        db.addresses.remove(a)
        if (a.is_default == 1) db.addresses.filter { it.user_id == user.id }.maxByOrNull { it.id }?.is_default = 1
        return ok("message" to "Address deleted")
    }

    // ---- service bookings ----
    private fun createBooking(r: Req): Any {
        val b = r.body
        val user = user(b.i("user_id"))
        val lines = b.getAsJsonArray("items")?.map { it.asJsonObject } ?: emptyList()
        if (lines.isEmpty()) refuse("Your cart is empty")
        val items = lines.map { o ->
            val s = service(o.i("service_id"))?.takeIf { it.active } ?: refuse("A service in your cart is no longer available")
            val qty = o.i("qty") ?: 0
            if (qty !in 1..20) refuse("Invalid quantity for ${s.name}")
            // The cart may hold the list price or the discounted one; anything else is stale.
            val price = o.d("price") ?: s.base_price
            if (listOf(s.base_price, discounted(s)).none { abs(it - price) < 0.01 }) refuse("The price of ${s.name} has changed, please refresh your cart")
            Item(s.id, qty, price)
        }
        val (date, time) = slot(b.o("slot"))
        val method = b.s("payment_method").lowercase().ifEmpty { "cash" }
        if (method != "cash" && method != "wallet") refuse("Unsupported payment method")
        // The app's rule: 10% saving on the subtotal, plus any tip; the tip is what the sent total holds beyond that.
        val subtotal = round2(items.sumOf { it.price * it.qty })
        val discount = round2(subtotal * 0.10)
        val sent = b.d("total_amount") ?: refuse("total_amount is required")
        val tip = round2(sent - (subtotal - discount))
        if (tip < -0.5) refuse("Amount mismatch, please refresh your cart")
        val total = round2(subtotal - discount + maxOf(0.0, tip))
        val addrJson = b.o("address") ?: refuse("Please select an address")
        if (method == "wallet" && user.wallet_balance + 1e-6 < total)
            refuse("Insufficient wallet balance: ${money(user.wallet_balance)} available, ${money(total)} needed")
        val addr = bookingAddress(user, addrJson)
        if (method == "wallet") user.wallet_balance = round2(user.wallet_balance - total)
        val id = nextId(db.bookings) { it.id }
        val bk = Booking(id, "TDX%05d".format(id), user.id, "pending", null, method, if (method == "wallet") "paid" else "pending",
            date, time, addr.id, addr.house_no, addr.landmark, addr.address_line, addr.city, addr.pincode, addr.latitude, addr.longitude,
            items.toMutableList(), subtotal, discount, maxOf(0.0, tip), total, created_at = now())
        db.bookings += bk
        items.forEach { service(it.service_id)!!.total_booked += it.qty }
        notify(user.id, "Booking placed", "Your booking ${bk.booking_code} for ${serviceNames(bk)} on $date at $time is placed." +
            if (method == "wallet") " ${money(total)} was paid from your wallet." else " Pay ${money(total)} after the service.")
        return ok("message" to "Booking placed", "booking_id" to bk.id, "booking_code" to bk.booking_code,
            "scheduled_date" to date, "scheduled_time" to time, "total" to total)
    }

    private fun myBookings(r: Req): Any {
        val user = user(r.int("user_id"))
        return ok("bookings" to db.bookings.filter { it.user_id == user.id }
            .sortedWith(compareByDescending<Booking> { it.created_at }.thenByDescending { it.id }).map {
                mapOf("id" to it.id, "booking_code" to it.booking_code, "service_name" to serviceNames(it),
                    "scheduled_date" to it.scheduled_date, "scheduled_time" to it.scheduled_time, "status" to it.status,
                    "cancel_reason" to it.cancel_reason, "payment_method" to it.payment_method, "payment_status" to it.payment_status,
                    "total_amount" to it.total_amount, "invoice_total_amount" to it.invoice_total_amount, "created_at" to it.created_at)
            })
    }

    private fun bookingStatus(r: Req): Any {
        val user = user(r.int("user_id"))
        val id = r.int("booking_id")?.takeIf { it > 0 }
        val code = r.str("booking_code")
        if (id == null && code == null) refuse("booking_id or booking_code is required")
        val b = db.bookings.find { it.user_id == user.id && if (id != null) it.id == id else it.booking_code.equals(code, true) }
            ?: refuse("Booking not found")
        val p = db.partners.find { it.id == b.partner_id }
        val est = b.estimate
        return ok("booking" to mapOf(
            "id" to b.id, "booking_code" to b.booking_code, "service_name" to serviceNames(b), "service_id" to b.items.firstOrNull()?.service_id,
            "user_id" to b.user_id, "partner_id" to p?.id, "status" to b.status, "cancel_reason" to b.cancel_reason,
            "payment_method" to b.payment_method, "payment_status" to b.payment_status,
            "scheduled_date" to b.scheduled_date, "scheduled_time" to b.scheduled_time,
            "address" to listOfNotNull(b.house_no, b.landmark, b.address_line).filter { it.isNotBlank() }.joinToString(", "),
            "city" to b.city, "pincode" to b.pincode,
            "partner_name" to p?.name, "partner_mobile" to p?.mobile, "partner_photo" to p?.photo, "partner_rating" to p?.rating,
            "job_start_otp" to b.job_start_otp?.takeIf { b.status == "start_pending" },
            "estimate_amount" to est?.let { estimateTotal(it) }, "estimate_id" to est?.id, "estimate_status" to est?.status,
            "rating_given" to b.rating_given, "cash_collected_at" to b.cash_collected_at, "completed_at" to b.completed_at,
            "invoice_id" to b.invoice_id, "invoice_total_amount" to b.invoice_total_amount, "total_amount" to b.total_amount,
            "created_at" to b.created_at,
        ))
    }

    private fun bookingServices(r: Req): Any {
        val b = booking(user(r.int("user_id")), r.int("booking_id"))
        return ok("items" to b.items.mapNotNull { it ->
            val s = service(it.service_id) ?: return@mapNotNull null
            mapOf("service_id" to s.id, "qty" to it.qty, "price" to it.price, "name" to s.name, "short_desc" to s.short_desc,
                "base_price" to s.base_price, "approx_duration_min" to s.approx_duration_min, "thumb_image" to s.thumb_image)
        })
    }

    // ---- estimates ----
    private fun estimateLines(e: Estimate) = e.items.map { it ->
        val part = db.parts.find { p -> p.id == it.part_id }
        val svc = service(it.service_id)
        val unitPrice = it.unit_price ?: part?.price ?: svc?.base_price ?: 0.0
        val labourTotal = round2((it.labour_charge ?: part?.labour_charge ?: 0.0) * it.qty)
        mapOf("item_type" to it.item_type, "service_id" to svc?.id, "service_name" to svc?.name, "part_id" to part?.id,
            "part_name" to part?.name, "unit" to part?.unit, "qty" to it.qty, "unit_price" to unitPrice,
            "labour_charge" to (it.labour_charge ?: part?.labour_charge), "labour_total" to labourTotal,
            "line_total" to round2(unitPrice * it.qty + labourTotal))
    }

    private fun estimateTotal(e: Estimate) = round2(estimateLines(e).sumOf { it["line_total"] as Double })

    private fun bookingEstimate(r: Req): Any {
        val b = booking(user(r.int("user_id")), r.int("booking_id"))
        val e = b.estimate ?: refuse("Estimate not available yet")
        return ok("estimate" to mapOf("id" to e.id, "booking_id" to b.id, "partner_id" to e.partner_id, "status" to e.status,
            "note" to e.note, "total_amount" to estimateTotal(e), "created_at" to e.created_at, "accepted_at" to e.accepted_at,
            "rejected_at" to e.rejected_at, "rejection_reason" to e.rejection_reason, "items" to estimateLines(e)))
    }

    private fun sentEstimate(r: Req): Pair<Booking, Estimate> {
        val b = booking(user(r.int("user_id")), r.body.i("booking_id"))
        val e = b.estimate ?: refuse("No estimate for this booking")
        if (b.status == "cancelled" || b.status == "completed") refuse("This booking is already ${b.status}")
        if (e.status != "sent") refuse("This estimate is already ${e.status}")
        return b to e
    }

    private fun acceptEstimate(r: Req): Any {
        val (b, e) = sentEstimate(r)
        e.status = "accepted"; e.accepted_at = now()
        // Accepting lets the job start: the user shares the start OTP with the partner.
        b.status = "start_pending"
        b.job_start_otp = (1000 + random.nextInt(9000)).toString()
        notify(b.user_id, "Estimate accepted", "You accepted the estimate of ${money(estimateTotal(e))} for booking ${b.booking_code}. " +
            "Share OTP ${b.job_start_otp} with the partner to start the job.")
        return ok("message" to "Estimate accepted")
    }

    private fun rejectEstimate(r: Req): Any {
        val reason = r.body.sn("reason") ?: refuse("Please give a reason")
        val (b, e) = sentEstimate(r)
        e.status = "rejected"; e.rejected_at = now(); e.rejection_reason = reason
        b.status = "cancelled"; b.cancel_reason = "Estimate rejected: $reason"
        var refund = ""
        if (b.payment_method == "wallet" && b.payment_status == "paid") {
            user(b.user_id).wallet_balance = round2(user(b.user_id).wallet_balance + b.total_amount)
            b.payment_status = "refunded"
            refund = " ${money(b.total_amount)} was refunded to your wallet."
        }
        notify(b.user_id, "Estimate rejected", "You rejected the estimate for booking ${b.booking_code} ($reason). The booking is cancelled.$refund")
        return ok("message" to "Estimate rejected")
    }

    private fun submitRating(r: Req): Any {
        val user = user(r.int("user_id"))
        val b = booking(user, r.body.i("booking_id"))
        val stars = r.body.i("rating") ?: 0
        if (b.status != "completed") refuse("Only completed bookings can be rated")
        if (b.rating_given) refuse("You have already rated this booking")
        if (stars !in 1..5) refuse("Rating must be between 1 and 5 stars")
        val comment = r.body.sn("comment")
        val ids = b.items.map { it.service_id }.distinct().map { sid ->
            Review(nextId(db.reviews) { it.id }, sid, b.id, user.id, user.name ?: "Customer", stars, comment, now()).also { db.reviews += it }.id
        }
        b.rating_given = true
        notify(user.id, "Thanks for your rating", "You rated booking ${b.booking_code} $stars star${if (stars > 1) "s" else ""}.")
        return ok("message" to "Thank you for rating", "rating_id" to ids.first())
    }

    // ---- rent ----
    private fun rentItemDto(it: RentItem) = mapOf(
        "id" to it.id, "name" to it.name, "description" to it.description, "daily_price" to it.daily_price,
        "monthly_price" to it.monthly_price, "yearly_price" to it.yearly_price, "one_time_price" to it.one_time_price,
        "security_deposit" to it.security_deposit, "image_url" to it.image_url, "status" to it.status,
    )

    private fun rentItems(r: Req): Any = ok("items" to db.rent_items.filter { it.status == "active" }.map(::rentItemDto))

    private class Quote(val item: RentItem, val plan: String, val days: Int, val duration: Int, val rent: Double,
                        val deposit: Double, val rule: DepositRule?)

    private fun quote(o: JsonObject): Quote {
        val item = db.rent_items.find { it.id == o.i("rent_item_id") && it.status == "active" } ?: refuse("Rent item not found")
        val start = runCatching { LocalDate.parse(o.s("start_date")) }.getOrNull() ?: refuse("Please select a valid start date")
        val end = runCatching { LocalDate.parse(o.s("end_date")) }.getOrNull() ?: refuse("Please select a valid end date")
        val days = ChronoUnit.DAYS.between(start, end).toInt()
        if (days <= 0) refuse("End date must be after start date")
        val plan = o.s("plan_type").lowercase().ifEmpty { "daily" }
        // Monthly and yearly plans bill whole calendar months or years, a started one counting in full.
        val units = { unit: ChronoUnit -> unit.between(start, end).toInt().let { n -> if (start.plus(n.toLong(), unit) < end) n + 1 else n } }
        val (duration, price) = when (plan) {
            "daily" -> days to item.daily_price
            "monthly" -> units(ChronoUnit.MONTHS) to item.monthly_price
            "yearly" -> units(ChronoUnit.YEARS) to item.yearly_price
            else -> refuse("Unknown plan type")
        }
        if (price == null || price <= 0) refuse("The ${plan} plan is not available for ${item.name}")
        val rule = item.deposit_rules.filter {
            it.plan_type == plan && duration >= it.min_duration && (it.max_duration == null || duration <= it.max_duration!!)
        }.minByOrNull { it.deposit_amount }
        return Quote(item, plan, days, duration, round2(price * duration), rule?.deposit_amount ?: item.security_deposit, rule)
    }

    private fun rentQuote(r: Req): Any {
        val q = quote(r.body)
        return ok("plan_type" to q.plan, "duration" to q.duration, "total_days" to q.days, "rent_amount" to q.rent,
            "base_deposit" to q.item.security_deposit, "deposit" to q.deposit,
            "deposit_savings" to round2(maxOf(0.0, q.item.security_deposit - q.deposit)),
            "applied_deposit_rule" to q.rule?.let { mapOf("min_duration" to it.min_duration, "max_duration" to it.max_duration, "deposit_amount" to it.deposit_amount) },
            "total_amount" to round2(q.rent + q.deposit))
    }

    private fun createRentBooking(r: Req): Any {
        val user = user(r.body.i("user_id"))
        val q = quote(r.body)
        if (LocalDate.parse(r.body.s("start_date")).isBefore(LocalDate.now())) refuse("Start date cannot be in the past")
        val addr = r.body.o("address")?.let { bookingAddress(user, it) }
        val slot = r.body.o("slot")?.let { slot(it) }
        val rb = RentBooking(nextId(db.rent_bookings) { it.id }, user.id, q.item.id, r.body.s("start_date"), r.body.s("end_date"),
            q.plan, q.days, q.duration, q.rent, q.deposit, round2(q.rent + q.deposit), "requested", addr?.id,
            addr?.let { listOfNotNull(it.house_no, it.address_line, it.city, it.pincode).joinToString(", ") },
            slot?.first, slot?.second, now())
        db.rent_bookings += rb
        notify(user.id, "Rent booking placed", "Your rent request for ${q.item.name} from ${rb.start_date} to ${rb.end_date} is placed: " +
            "${money(rb.total_amount)} including ${money(rb.deposit)} deposit.")
        return ok("message" to "Rent booking placed", "booking_id" to rb.id, "total_days" to rb.total_days,
            "rent_amount" to rb.rent_amount, "deposit" to rb.deposit, "total_amount" to rb.total_amount)
    }

    private fun myRentBookings(r: Req): Any {
        val user = user(r.int("user_id"))
        return ok("bookings" to db.rent_bookings.filter { it.user_id == user.id }
            .sortedWith(compareByDescending<RentBooking> { it.created_at }.thenByDescending { it.id }).map {
                mapOf("id" to it.id, "rent_item_id" to it.rent_item_id, "item_name" to db.rent_items.find { i -> i.id == it.rent_item_id }?.name,
                    "start_date" to it.start_date, "end_date" to it.end_date, "total_days" to it.total_days, "plan_type" to it.plan_type,
                    "rent_amount" to it.rent_amount, "deposit" to it.deposit, "total_amount" to it.total_amount,
                    "status" to it.status, "created_at" to it.created_at)
            })
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val server = BackendServer(args.getOrNull(1)?.let { File(it) } ?: File("stubs/backend/seed.json"))
    server.echoSms = true
    println(server.start(port))
    Thread.currentThread().join()
}
