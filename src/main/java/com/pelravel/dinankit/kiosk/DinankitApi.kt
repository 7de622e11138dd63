/*
 * Blocking client of the attendance server; callers run it on Dispatchers.IO. No call throws:
 * network and server failures come back as ok=false with the server's message or the exception's.
 * After sign-in every call carries the session's token, tenant, kiosk code and device key.
 */
package com.pelravel.dinankit.kiosk

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DinankitApi(private val session: SessionStore? = null) {

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** BuildConfig's URL unless the dinankit.api_base_url system property points elsewhere. */
    private val baseUrl = System.getProperty("dinankit.api_base_url") ?: BuildConfig.API_BASE_URL

    fun deviceLogin(loginId: String, password: String, deviceKey: String): ApiResult =
        call("kiosk/login", JSONObject().put("login_id", loginId).put("password", password).put("device_key", deviceKey))

    fun roster(): RosterResult {
        val r = call("kiosk/roster", null)
        val employees = employees(r) { o ->
            RosterEmployee(
                o.optInt("id"), o.optString("name"), o.optString("emp_code"), o.optString("match_photo_url"),
                o.optBoolean("checked_in"), o.optBoolean("checked_out"),
            )
        }
        return RosterResult(r.ok, r.message, employees, r.json.optDouble("min_score", 0.8).toFloat())
    }

    fun pendingFaces(): PendingFacesResult {
        val r = call("kiosk/pending-faces", null)
        val employees = employees(r) { o ->
            PendingEmployee(o.optInt("id"), o.optString("name"), o.optString("emp_code"))
        }
        return PendingFacesResult(r.ok, r.message, employees)
    }

    /** The answer's "employees" array, each object made into [T]; empty when there is none. */
    private fun <T> employees(r: ApiResult, make: (JSONObject) -> T): List<T> {
        val list = r.json.optJSONArray("employees") ?: return emptyList()
        return (0 until list.length()).map { make(list.getJSONObject(it)) }
    }

    /** [photo] is a JPEG data URI (FaceVectorUtil). */
    fun enrollFace(employeeId: Int, photo: String): ApiResult =
        call("kiosk/enroll-face", JSONObject().put("employee_id", employeeId).put("photo", photo))

    fun checkIn(employeeId: Int, photo: String, score: Float): ApiResult = attendance("check-in", employeeId, photo, score)

    fun checkOut(employeeId: Int, photo: String, score: Float): ApiResult = attendance("check-out", employeeId, photo, score)

    private fun attendance(kind: String, employeeId: Int, photo: String, score: Float): ApiResult =
        call("kiosk/$kind", JSONObject().put("employee_id", employeeId).put("photo", photo).put("score", score.toDouble()))

    /** The bytes at [url] (a roster photo), or null on any failure. */
    fun downloadBytes(url: String): ByteArray? = try {
        client.newCall(request(url).get().build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes() else null
        }
    } catch (e: Exception) {
        null
    }

    private fun call(path: String, body: JSONObject?): ApiResult = try {
        val builder = request(baseUrl.trimEnd('/') + "/" + path)
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            val ok = response.isSuccessful && json.optBoolean("ok", true)
            val message = json.optString("message").ifBlank { if (ok) "OK" else "Server returned ${response.code}" }
            ApiResult(ok, message, response.code, json)
        }
    } catch (e: Exception) {
        ApiResult(false, e.message ?: "Network error")
    }

    private fun request(url: String): Request.Builder {
        val builder = Request.Builder().url(url).header("Accept", "application/json")
        session?.let { s ->
            s.token?.let { builder.header("Authorization", "Bearer $it") }
            builder.header("X-Tenant-Id", s.tenantId.toString())
            s.kioskCode?.let { builder.header("X-Kiosk-Code", it) }
            builder.header("X-Device-Key", s.deviceKey)
        }
        return builder
    }
}
