// Stand-in for the app's backend (which can't be had here): its in-memory store of users, sessions,
// flights, reports and uploads, and the routes that read and change it.
package backend

import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

private class User(o: JSONObject) {
    val email: String = o.getString("email")
    val phone: String? = o.text("phone")
    var password: String = o.getString("password")
    val carrierId = o.getInt("carrier_id")
    val ghEmployeeId = o.getInt("gh_employee_id")
    val twoStep = o.optBoolean("two_step")
    var fcmToken: String? = null
}

/** A code sent for a two-step sign-in ("login") or a password reset ("reset"). */
private class Challenge(val id: Int, val user: User, val purpose: String) {
    var code = ""
    var expires = 0L
}

private class Flight(
    val id: Int, val type: String, val flightNo: String, val codeId: Int, val date: LocalDate, val time: String,
    val origin: Int, val dest1: Int, val dest2: Int, val acTypeId: Int = 0, val terminal: String = "1",
    val gate: String? = null, val row: String? = null, val belt: String? = null,
    val status: String = "Scheduled", val statusColor: String? = "#1565C0"
)

internal class Store(seed: JSONObject) {
    private val today = LocalDate.now()
    private val tables = listOf("carriers", "flightCodes", "locations", "staffs", "acTypes", "checkInRows", "ghEmployees")
        .associateWith { t -> seed.getJSONArray(t).objects().associateBy { it.getInt("id") } }
    private val users = seed.getJSONArray("users").objects().map { User(it) }
    private val flights = seed.getJSONArray("flights").objects().map {
        Flight(
            it.getInt("id"), it.getString("type"), it.getString("flight_no"), it.getInt("flight_code_id"),
            today.plusDays(it.getLong("day")), it.getString("time"), it.getInt("origin_station"),
            it.getInt("destination1"), it.optInt("destination2"), it.optInt("ac_type_id"),
            it.optString("terminal", "1"), it.text("gate"), it.text("row"), it.text("belt"),
            it.getString("status"), it.text("status_color")
        )
    }.toMutableList()
    private val notifications = seed.getJSONArray("notifications").objects()
    private val tokens = HashMap<String, User>()
    private val challenges = HashMap<Int, Challenge>()
    private var nextChallenge = 1
    /** Fields last posted per "kind/type/flightId", merged, with the filer's gh_employee_id. */
    private val reports = HashMap<String, MutableMap<String, String>>()
    private val uploads = HashMap<String, Upload>()
    private val random = SecureRandom()
    private val png = Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    fun route(r: Req): Res {
        val s = r.path.removePrefix("/api").split('/').filter { it.isNotEmpty() }
        val m = r.method
        when {
            s.firstOrNull() == "uploads" && m == "GET" -> return upload(s)
            s == listOf("get-token") && m == "GET" -> return signIn(r)
            s == listOf("verify", "two-step") && m == "POST" -> return verify(r)
            s == listOf("resend", "otp") && m == "POST" -> return resend(r)
            s == listOf("password-reset", "send") && m == "POST" -> return sendReset(r)
            s == listOf("password-reset", "reset") && m == "PATCH" -> return reset(r)
        }
        val user = r.bearer()?.let { tokens[it] } ?: return message(401, "Unauthenticated.")
        val type = s.getOrNull(1)
        return when {
            s.isEmpty() && m == "GET" -> Res(200, JSONObject().put("carrier_id", user.carrierId))
            s == listOf("fcm", "update") && m == "POST" -> fcm(user, r)
            s.firstOrNull() == "flights" && type in types -> flights(type!!, s, r)
            s.firstOrNull() == "formData" && m == "GET" -> formData(user, s)
            s.firstOrNull() == "notification" && m == "GET" -> notification(s)
            s.size == 5 && s[0] == "reports" && s[2] == "flight" -> report(s[1], s[3], s[4], r, user)
            s.size == 3 && (s[0] == "summery" || s[0] == "requisition") -> report(s[0], s[1], s[2], r, user)
            else -> message(404, "Not found.")
        }
    }

    // Session

    private fun signIn(r: Req): Res {
        val (email, password) = r.basic() ?: return message(401, "Unauthenticated.")
        val user = users.find { it.email.equals(email, true) && it.password == password }
            ?: return message(401, "These credentials do not match our records.")
        if (!user.twoStep) return Res(200, JSONObject().put("token", token(user)))
        val challenge = challenge(user, "login", "email", user.email)
        return Res(200, JSONObject().put("two_step_id", challenge.id))
    }

    private fun token(user: User): String {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user
        return token
    }

    private fun challenge(user: User, purpose: String, channel: String, address: String): Challenge {
        val challenge = Challenge(nextChallenge++, user, purpose)
        challenges[challenge.id] = challenge
        send(challenge, channel, address)
        return challenge
    }

    /** Issues a new 6-digit code (no leading zero) valid for 10 minutes and "sends" it. */
    private fun send(challenge: Challenge, channel: String, address: String) {
        challenge.code = (100_000 + random.nextInt(900_000)).toString()
        challenge.expires = System.currentTimeMillis() + 600_000
        Backend.queue("backend.outbox").add("$channel:$address:${challenge.id}:${challenge.code}")
    }

    private fun open(r: Req, purpose: String, checkCode: Boolean = true): Challenge? =
        challenges[r["two_step_id"]?.toIntOrNull()]?.takeIf {
            it.purpose == purpose && (!checkCode || it.code == r["code"]?.trim() && it.expires > System.currentTimeMillis())
        }

    private fun verify(r: Req): Res {
        val challenge = open(r, "login") ?: return message(401, "The code is invalid or expired.")
        challenges.remove(challenge.id)
        return Res(200, JSONObject().put("token", token(challenge.user)))
    }

    private fun resend(r: Req): Res {
        val challenge = open(r, "login", checkCode = false) ?: return message(401, "Unknown two-step request.")
        return when (r["type"]) {
            "email" -> send(challenge, "email", challenge.user.email).let { message(200, "Code sent.") }
            "phone" -> challenge.user.phone?.let { send(challenge, "phone", it); message(200, "Code sent.") }
                ?: message(503, "No phone number on file.")
            else -> message(422, "The type must be email or phone.")
        }
    }

    /** The app sends the address under "email" whichever channel "type" names. */
    private fun sendReset(r: Req): Res {
        val address = r["email"].orEmpty().trim()
        val user = users.find { it.email.equals(address, true) || it.phone == address }
            ?: return message(404, "No user has this address.")
        val challenge = when (r["type"]) {
            "email" -> challenge(user, "reset", "email", user.email)
            "phone" -> challenge(user, "reset", "phone", user.phone ?: return message(503, "No phone number on file."))
            else -> return message(422, "The type must be email or phone.")
        }
        return Res(201, JSONObject().put("two_step_id", challenge.id))
    }

    private fun reset(r: Req): Res {
        val challenge = open(r, "reset") ?: return message(422, "The code is invalid or expired.")
        val password = r["password"].orEmpty()
        if (password.length < 2) return message(422, "The password is too short.")
        challenge.user.password = password
        challenges.remove(challenge.id)
        return message(200, "Password changed.")
    }

    private fun fcm(user: User, r: Req): Res {
        user.fcmToken = r["token"]?.takeIf { it.isNotBlank() } ?: return message(422, "The token is required.")
        return message(200, "Token saved.")
    }

    // Flights

    private val types = setOf("arr", "dep")

    private fun flights(type: String, s: List<String>, r: Req): Res {
        if (r.method == "POST" && s.size == 2) return create(type, r)
        if (r.method != "GET") return message(405, "Method not allowed.")
        if (s.size == 3) return flight(type, s[2])?.let { Res(200, details(it)) } ?: message(404, "Flight not found.")
        if (s.getOrNull(2) != "all") return message(404, "Not found.")
        if (s.size == 4 && s[3] == "yesterday-today-tomorrow") {
            val list = listed(type) { !it.isBefore(today().minusDays(1)) && !it.isAfter(today().plusDays(1)) }
            return Res(200, JSONArray(list.map {
                JSONObject().put("id", it.id).put("flight_no", it.flightNo).put("date", it.date.toString()).put("time", it.time)
            }))
        }
        val date = if (s.size == 6 || s.size == 8 && s[6] == "carrier") {
            try {
                LocalDate.of(s[3].toInt(), s[4].toInt(), s[5].toInt())
            } catch (e: Exception) {
                null
            }
        } else null
        date ?: return message(404, "Not found.")
        val carrier = s.getOrNull(7)?.toIntOrNull()
        val list = listed(type) { it == date }.filter { carrier == null || carrierOf(it)?.getInt("id") == carrier }
        return Res(200, JSONArray(list.map { row(it) }))
    }

    private fun today() = LocalDate.now()

    private fun listed(type: String, date: (LocalDate) -> Boolean) =
        flights.filter { it.type == type && date(it.date) }.sortedWith(compareBy({ it.date }, { it.time }))

    private fun flight(type: String, id: String) = flights.find { it.type == type && it.id.toString() == id }

    private fun carrierOf(f: Flight) = tables["carriers"]!![tables["flightCodes"]!![f.codeId]?.optInt("carrier_id")]

    private fun logo(f: Flight) = carrierOf(f)?.optString("logo").orEmpty()

    private fun location(id: Int) = tables["locations"]!![id]

    private fun row(f: Flight) = JSONObject().put("flight_id", f.id).put("time", f.time).put("flight_no", f.flightNo)
        .put("air_logo", logo(f)).put("from", location(f.origin)?.optString("code").orEmpty())
        .put("to", location(f.dest1)?.optString("code").orEmpty()).put("terminal", f.terminal)
        .put("status", f.status).put("status_color", f.statusColor ?: JSONObject.NULL)

    private fun details(f: Flight) = JSONObject().put("flight", f.flightNo)
        .put("from", location(f.origin)?.optString("code").orEmpty()).put("from_city", location(f.origin)?.optString("city").orEmpty())
        .put("to", location(f.dest1)?.optString("code").orEmpty()).put("to_city", location(f.dest1)?.optString("city").orEmpty())
        .put("date", f.date.format(DateTimeFormatter.ofPattern("dd MMM", Locale.US))).put("time", f.time)
        .put("terminal", f.terminal).put("status", f.status).put("status_color", f.statusColor ?: JSONObject.NULL)
        .put("row", f.row ?: JSONObject.NULL).put("gate", f.gate ?: JSONObject.NULL).put("belt", f.belt ?: JSONObject.NULL)
        .put("logo", logo(f))

    /** The flight number gets its code's prefix (e.g. "TA" + "123") unless it already starts with it. */
    private fun create(type: String, r: Req): Res {
        val date = try {
            LocalDate.parse(r["flight_date"].orEmpty().trim().replace('/', '-'))
        } catch (e: Exception) {
            return message(422, "The flight date must be yyyy-MM-dd.")
        }
        val time = r["flight_time_skd"].orEmpty().trim()
        if (!time.matches(Regex("\\d{1,2}:\\d{2}(:\\d{2})?"))) return message(422, "The scheduled time must be HH:mm.")
        val code = tables["flightCodes"]!![r["flight_code_id"]?.toIntOrNull()] ?: return message(422, "Unknown flight code.")
        val number = r["flight_no"].orEmpty().trim().ifEmpty { return message(422, "The flight no is required.") }
        val prefix = code.getString("name")
        val f = Flight(
            flights.maxOf { it.id } + 1, type, if (number.startsWith(prefix)) number else prefix + number,
            code.getInt("id"), date, time.padStart(5, '0').take(5), id(r["origin_station"]), id(r["destination1"]),
            id(r["destination2"])
        )
        flights.add(f)
        return Res(201, JSONObject().put("id", f.id).put("flight_no", f.flightNo))
    }

    private fun id(value: String?) = value?.trim()?.toIntOrNull() ?: 0

    // Form data and notifications

    private val lists = mapOf("flightCodes" to "flightCodes", "locations" to "locations", "staffs" to "staffs",
        "acTypes" to "acTypes", "checkInRows" to "checkInRows", "myFlightCodes" to "flightCodes")

    private val lookups = mapOf("getStaffName" to "staffs", "getGHEmployeeName" to "ghEmployees",
        "getLocationName" to "locations", "getSubLocationName" to "locations", "getCheckInRowName" to "checkInRows")

    private fun formData(user: User, s: List<String>): Res {
        if (s.size == 2 && s[1] in lists) {
            val rows = tables[lists[s[1]]]!!.values.filter { s[1] != "myFlightCodes" || it.optInt("carrier_id") == user.carrierId }
            return Res(200, JSONArray(rows.sortedBy { it.getInt("id") }.map {
                JSONObject().put("id", it.getInt("id")).put("name", it.getString("name"))
            }))
        }
        if (s.size == 3 && s[1] in lookups) {
            val row = tables[lookups[s[1]]]!![s[2].toIntOrNull()] ?: return message(404, "Not found.")
            return Res(200, JSONObject().put("name", row.getString("name")))
        }
        return message(404, "Not found.")
    }

    private fun notification(s: List<String>): Res = when {
        s.size == 2 && s[1] == "all" -> Res(200, JSONArray(notifications.sortedByDescending { it.getInt("id") }.map {
            JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")).put("created_at", it.getString("created_at"))
        }))
        s.size == 3 && s[1] == "get" -> notifications.find { it.getInt("id").toString() == s[2] }
            ?.let { Res(200, JSONObject().put("message", it.optString("message"))) } ?: message(404, "Not found.")
        else -> message(404, "Not found.")
    }

    // Reports

    private val kinds = mapOf(
        "arr" to setOf("basic", "traffic", "cleaning", "equipment", "manpower", "summery", "requisition"),
        "dep" to setOf("basic", "traffic", "gateFunction", "manpower", "other", "summery", "requisition")
    )

    /**
     * Names a show screen reads that no screen sends, per "kind/type": each is taken from its plain
     * twin "sourceKind.key" of the same flight.
     */
    private val derived = mapOf(
        "basic/arr" to listOf("flight_reg" to "traffic.ac_reg", "ata" to "traffic.ata", "pax_j_class" to "traffic.pax_jcl",
            "pax_y_class" to "traffic.pax_ycl", "mail" to "traffic.mail", "cargo" to "traffic.cargo",
            "first_bag_send_time" to "traffic.first_bag_send_time", "last_bag_send_time" to "traffic.last_bag_send_time",
            "bay_no" to "traffic.parking_bay_no", "bag_belt_no" to "traffic.bag_belt_no", "remarks" to "traffic.remarks",
            "image" to "traffic.image", "gh_employee_id" to "traffic.gh_employee_id"),
        "basic/dep" to listOf("ac_reg" to "traffic.ac_reg", "gh_employee_id" to "traffic.gh_employee_id"),
        "traffic/dep" to listOf("sub_location_id" to "traffic.secondSector_location_id",
            "traveled_pax_jcl" to "traffic.pax_jcl", "traveled_pax_ycl" to "traffic.pax_ycl",
            "book_load_pax_jcl" to "summery.pax_jcl", "book_load_pax_ycl" to "summery.pax_ycl",
            "counter_open_time" to "summery.counter_open_time", "flt_check_in_row" to "summery.check_in_row_id")
    )

    private fun report(kind: String, type: String, id: String, r: Req, user: User): Res {
        if (kind !in kinds[type].orEmpty()) return message(404, "Not found.")
        val f = flight(type, id) ?: return message(404, "Flight not found.")
        if (r.method == "POST" && kind != "basic") {
            val saved = reports.getOrPut("$kind/$type/${f.id}") { HashMap() }
            saved.putAll(r.fields)
            r.file?.let { saved["image"] = store(it) }
            saved["gh_employee_id"] = user.ghEmployeeId.toString()
            return message(200, "Report saved.")
        }
        if (r.method != "GET") return message(405, "Method not allowed.")
        return Res(200, view(kind, f))
    }

    private fun saved(kind: String, f: Flight): Map<String, String> = reports["$kind/${f.type}/${f.id}"].orEmpty()

    /** Flight facts, then the fields last posted, then the derived names. */
    private fun view(kind: String, f: Flight): JSONObject {
        val out = facts(f)
        val saved = saved(kind, f)
        val sector = JSONObject()
        for ((key, value) in saved) {
            if (key.startsWith("secondSector_")) sector.put(key.removePrefix("secondSector_"), value) else out.put(key, value)
        }
        if (sector.length() > 0) out.put("second_sector", sector)
        for ((name, source) in derived["$kind/${f.type}"].orEmpty()) {
            saved(source.substringBefore('.'), f)[source.substringAfter('.')]?.let { out.put(name, it) }
        }
        out.optString("gh_employee_id").toIntOrNull()?.let { out.put("gh_employee_id", it) }
        return out
    }

    private fun facts(f: Flight): JSONObject {
        val acTypeId = saved("summery", f)["ac_type_id"]?.toIntOrNull()?.takeIf { it > 0 } ?: f.acTypeId
        val acType = tables["acTypes"]!![acTypeId]?.getString("name").orEmpty()
        val scheduled = "${f.date} ${f.time}"
        return JSONObject().put("flight_no", f.flightNo).put("flight_date", f.date.toString())
            .put("flight_time_skd", f.time).put(if (f.type == "arr") "sta" else "std", scheduled)
            .apply { if (f.type == "dep") put("skd", scheduled) }
            .put("ac_type_id", acTypeId).put("ac_type", acType).put("equipment", acType)
            .put("origin_station", location(f.origin)?.getString("name").orEmpty())
            .put("destination", location(f.dest1)?.getString("name").orEmpty()).put("destination_id", f.dest1)
    }

    // Uploads

    private fun store(upload: Upload): String {
        val name = "report-${uploads.size + 1}-${"%08x".format(random.nextInt())}.${upload.extension}"
        uploads[name] = upload
        return name
    }

    private fun upload(s: List<String>): Res {
        if (s.size == 3 && s[1] == "carriers" && tables["carriers"]!!.values.any { it.optString("logo") == s[2] })
            return Res(200, png, "image/png")
        val upload = uploads[s.getOrNull(1)]?.takeIf { s.size == 2 } ?: return message(404, "Not found.")
        return Res(200, upload.bytes, upload.contentType)
    }
}
