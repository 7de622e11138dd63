/*
 * Bundles a success flag, message, HTTP code (default 0) and JSON object.
 */
package com.pelravel.dinankit.kiosk

import org.json.JSONObject

data class ApiResult(
    val ok: Boolean,
    val message: String,
    val httpCode: Int = 0,
    val json: JSONObject = JSONObject()
)
