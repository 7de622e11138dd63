/*
 * Keeps the kiosk sign-in values and a device key as separate SharedPreferences entries, and each
 * setter writes through with apply(). isSignedIn reads the token, tenant and kiosk code on every
 * call rather than caching them. deviceKey is generated on its first read and then reused, and
 * clear() leaves it stored, so signing in again keeps the same key.
 */
package com.pelravel.dinankit.kiosk

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * Persists the kiosk session (bearer token, tenant, kiosk code) + a stable device_key
 * in SharedPreferences.
 */
class SessionStore(private val appContext: Context) {

    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /**
     * An unset tenant reads as 0, which isSignedIn rejects because it needs a value above 0.
     */
    var tenantId: Int
        get() = prefs.getInt(KEY_TENANT, 0)
        set(value) = prefs.edit().putInt(KEY_TENANT, value).apply()

    var kioskCode: String?
        get() = prefs.getString(KEY_KIOSK_CODE, null)
        set(value) = prefs.edit().putString(KEY_KIOSK_CODE, value).apply()

    var kioskLabel: String?
        get() = prefs.getString(KEY_KIOSK_LABEL, null)
        set(value) = prefs.edit().putString(KEY_KIOSK_LABEL, value).apply()

    val isSignedIn: Boolean
        get() = !token.isNullOrBlank() && tenantId > 0 && !kioskCode.isNullOrBlank()

    /** Stable per-device identifier (at least 12 chars, [a-zA-Z0-9-_]). */
    val deviceKey: String
        get() {
            prefs.getString(KEY_DEVICE, null)?.takeIf { it.isNotBlank() }?.let { return it }
            val androidId = Settings.Secure.getString(
                appContext.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: UUID.randomUUID().toString()
            // The random UUID makes each newly generated key unique, even when ANDROID_ID is the
            // same.
            val raw = "dk_${androidId}_${UUID.randomUUID()}"
            var clean = raw.replace(Regex("[^a-zA-Z0-9\\-_]"), "")
            // Pads with 'x' up to 12 characters, so a 9-character result gains "xxx".
            if (clean.length < 12) clean += "x".repeat(12 - clean.length)
            prefs.edit().putString(KEY_DEVICE, clean).apply()
            return clean
        }

    /**
     * KEY_DEVICE is not removed, so deviceKey survives sign-out.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_TENANT)
            .remove(KEY_KIOSK_CODE)
            .remove(KEY_KIOSK_LABEL)
            .apply()
    }

    companion object {
        private const val PREFS = "dinankit_kiosk_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_TENANT = "tenant_id"
        private const val KEY_KIOSK_CODE = "kiosk_code"
        private const val KEY_KIOSK_LABEL = "kiosk_label"
        private const val KEY_DEVICE = "device_key"
    }
}
