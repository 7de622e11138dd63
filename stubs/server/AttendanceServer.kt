/*
 * Replacement of the attendance server and the update server (neither can be had here): a small
 * HTTP server on 127.0.0.1, on the JDK's own server, serving exactly the calls DinankitApi,
 * AppUpdateChecker and AppUpdateInstaller make. Its state is loaded from data.json beside this file
 * (kiosk accounts, employees, the min score, the offered update) and kept while it runs: issued
 * tokens, enrolled face photos and today's check-ins and check-outs.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AttendanceServer(private val data: JSONObject = JSONObject(DATA.readText())) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = mutableMapOf<String, JSONObject>()
    private val photos = mutableMapOf<Int, ByteArray>()
    private val checkedIn = mutableMapOf<Int, LocalDate>()
    private val checkedOut = mutableMapOf<Int, LocalDate>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val apiBaseUrl: String get() = url + "api/"
    val manifestUrl: String get() = url + "kiosk-update.json"

    fun start(): AttendanceServer {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                reply(exchange, 400, error(e.message ?: "Bad request"))
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/kiosk-update.json" -> reply(ex, 200, manifest())
            path.startsWith("/apk/") -> {
                val apk = File(DATA.parentFile, data.getJSONObject("update").getString("apk"))
                if (path != "/apk/${apk.name}" || !apk.isFile) reply(ex, 404, error("No such file"))
                else replyBytes(ex, "application/vnd.android.package-archive", apk.readBytes())
            }
            path == "/api/kiosk/login" -> login(ex)
            !path.startsWith("/api/kiosk/") -> reply(ex, 404, error("Not found"))
            kioskOf(ex) == null -> reply(ex, 401, error("Missing or invalid token. Sign in again."))
            path == "/api/kiosk/roster" -> reply(ex, 200, JSONObject().put("ok", true)
                .put("min_score", data.getDouble("min_score")).put("employees", roster()))
            path == "/api/kiosk/pending-faces" -> reply(ex, 200, JSONObject().put("ok", true).put("employees",
                JSONArray(employees().filter { it.getInt("id") !in photos }.map { employeeJson(it) })))
            path.startsWith("/api/kiosk/photos/") -> {
                val photo = photos[path.substringAfterLast('/').substringBefore('.').toIntOrNull()]
                if (photo == null) reply(ex, 404, error("No photo")) else replyBytes(ex, "image/jpeg", photo)
            }
            path == "/api/kiosk/enroll-face" -> enrol(ex)
            path == "/api/kiosk/check-in" || path == "/api/kiosk/check-out" -> attendance(ex, path.endsWith("check-in"))
            else -> reply(ex, 404, error("Not found"))
        }
    }

    private fun login(ex: HttpExchange) {
        val body = body(ex)
        val kiosk = records("kiosks")
            .firstOrNull { it.getString("login_id") == body.optString("login_id") && it.getString("password") == body.optString("password") }
        if (kiosk == null) return reply(ex, 401, error("Invalid login ID or password."))
        if (body.optString("device_key").isBlank()) return reply(ex, 400, error("Device key missing."))
        val token = UUID.randomUUID().toString()
        tokens[token] = kiosk
        // The account's own fields, as its record holds them (an older record has tenant_id, not company_id).
        reply(ex, 200, JSONObject().put("ok", true).put("token", token)
            .put("company_id", kiosk.opt("company_id")).put("tenant_id", kiosk.opt("tenant_id"))
            .put("kiosk", JSONObject().put("kiosk_code", kiosk.optString("kiosk_code"))
                .put("label", kiosk.optString("label")).put("location", kiosk.optString("location"))))
    }

    private fun kioskOf(ex: HttpExchange): JSONObject? =
        tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]

    private fun roster(): JSONArray {
        val today = LocalDate.now()
        return JSONArray(employees().map { e ->
            val id = e.getInt("id")
            employeeJson(e).put("match_photo_url", if (id in photos) "${apiBaseUrl}kiosk/photos/$id.jpg" else "")
                .put("checked_in", checkedIn[id] == today).put("checked_out", checkedOut[id] == today)
        })
    }

    private fun enrol(ex: HttpExchange) {
        val body = body(ex)
        val employee = employee(body.optInt("employee_id")) ?: return reply(ex, 404, error("Unknown employee."))
        photos[employee.getInt("id")] = decodePhoto(body.optString("photo"))
        reply(ex, 200, JSONObject().put("ok", true).put("message", "Face enrolled for ${employee.getString("name")}."))
    }

    private fun attendance(ex: HttpExchange, checkIn: Boolean) {
        val body = body(ex)
        val employee = employee(body.optInt("employee_id")) ?: return reply(ex, 404, error("Unknown employee."))
        val id = employee.getInt("id")
        val name = employee.getString("name")
        val today = LocalDate.now()
        decodePhoto(body.optString("photo"))
        when {
            checkIn && checkedIn[id] == today -> reply(ex, 409, error("$name has already checked in today."))
            checkIn -> {
                checkedIn[id] = today
                reply(ex, 200, JSONObject().put("ok", true).put("message", "$name checked in."))
            }
            checkedIn[id] != today -> reply(ex, 409, error("$name has not checked in today."))
            checkedOut[id] == today -> reply(ex, 409, error("$name has already checked out today."))
            else -> {
                checkedOut[id] = today
                reply(ex, 200, JSONObject().put("ok", true).put("message", "$name checked out."))
            }
        }
    }

    private fun manifest(): JSONObject {
        val update = JSONObject(data.getJSONObject("update").toString())
        update.put("apkUrl", url + "apk/" + update.remove("apk"))
        return update
    }

    private fun decodePhoto(dataUri: String): ByteArray {
        require(dataUri.startsWith("data:image/jpeg;base64,")) { "Photo missing." }
        return Base64.getDecoder().decode(dataUri.substringAfter(","))
    }

    private fun records(name: String) = data.getJSONArray(name).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    private fun employees() = records("employees")

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().decodeToString())

    private fun employee(id: Int) = employees().firstOrNull { it.getInt("id") == id }

    private fun employeeJson(e: JSONObject) =
        JSONObject().put("id", e.getInt("id")).put("name", e.getString("name")).put("emp_code", e.optString("emp_code"))

    private fun error(message: String) = JSONObject().put("ok", false).put("message", message)

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) =
        replyBytes(ex, "application/json", json.toString().toByteArray(), code)

    private fun replyBytes(ex: HttpExchange, type: String, bytes: ByteArray, code: Int = 200) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The data file, relative to the project's folder where Maven runs. */
        val DATA = File("stubs/server/data.json")
    }
}
