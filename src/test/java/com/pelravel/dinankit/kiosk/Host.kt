/*
 * A singleton shared by all test classes. start() builds an AttendanceServer from its data file,
 * after an optional edit, and points the app's two URL properties at it. The other helpers then
 * work through Host.server and the app's session. Sign-in goes through LoginActivity's form, and
 * kiosk() and api() sign in only when the session is empty. waitUntil is the common wait, because
 * the app's calls finish off the main thread. Photos are synthetic JPEGs, and captureResult builds
 * the same Intent FaceCaptureActivity returns.
 */
package com.pelravel.dinankit.kiosk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.AttendanceServer

/** Shared by the tests: the server replacement on 127.0.0.1 with the app pointed at it, sign-in, photos. */
object Host {
    /**
     * Reading this before start() throws UninitializedPropertyAccessException; each start()
     * overwrites it without stopping the previous server.
     */
    lateinit var server: AttendanceServer

    fun start(edit: (JSONObject) -> Unit = {}): AttendanceServer {
        // The edit runs on the parsed data before the server is built, so the server only ever
        // sees the edited JSON.
        server = AttendanceServer(JSONObject(AttendanceServer.DATA.readText()).also(edit)).start()
        // The properties are set after start(), so the URLs include the port the server actually
        // bound.
        System.setProperty("dinankit.api_base_url", server.apiBaseUrl)
        System.setProperty("dinankit.update_manifest_url", server.manifestUrl)
        return server
    }

    /**
     * The cast fails if the application class is not KioskApp.
     */
    val app get() = RuntimeEnvironment.getApplication() as KioskApp

    /** Runs the main looper until [done] holds (the app's calls run on Dispatchers.IO). */
    fun waitUntil(done: () -> Boolean) {
        // 400 rounds of 25 ms sleep give roughly 10 seconds, plus looper time, before "timed out".
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** Signs in through LoginActivity's form; returns what it started. */
    fun signIn(login: String = "front-desk", password: String = "desk-2468"): Pair<LoginActivity, Intent?> {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        find<EditText>(activity, R.id.inputLoginId).setText(login)
        find<EditText>(activity, R.id.inputPassword).setText(password)
        find<View>(activity, R.id.buttonSignIn).performClick()
        // The form enables the sign-in button again when the request ends, so this waits for the
        // request and not just for the click.
        waitUntil { find<View>(activity, R.id.buttonSignIn).isEnabled }
        // Returns null when no activity was started, for example after a refused sign-in.
        return activity to shadowOf(activity).nextStartedActivity
    }

    fun kiosk(): KioskActivity {
        // Signs in only when needed, so a session made earlier in the same test is reused.
        if (!app.session.isSignedIn) signIn()
        val activity = Robolectric.buildActivity(KioskActivity::class.java).setup().get()
        // The roster count text is set only after the roster loads, so this waits for the first
        // load.
        waitUntil { text(activity, R.id.textHomeRosterCount).isNotEmpty() }
        return activity
    }

    /** Picks [itemId] in the kiosk's drawer. */
    fun navigate(kiosk: KioskActivity, itemId: Int) =
        find<com.google.android.material.navigation.NavigationView>(kiosk, R.id.navigationView).menu.performIdentifierAction(itemId, 0)

    /**
     * Null when no dialog has been shown since the last reset; a dialog that is not an AppCompat
     * AlertDialog throws ClassCastException.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    fun <T : View> find(activity: Activity, id: Int): T = activity.findViewById<T>(id)!!

    fun text(activity: Activity, id: Int) = find<TextView>(activity, id).text.toString()

    /** A photo made pixel by pixel: a face-like pattern ([face] 0 or 1 picks one of two) on a plain background. */
    fun photo(face: Int = 0, width: Int = 240, faceWidth: Int = 120): ByteArray {
        // The height is fixed at 240. With the defaults, left is 60, so u runs from -0.5 to 0.5
        // across x 60 to 180, and v does the same across y 40 to 200.
        val bitmap = Bitmap.createBitmap(width, 240, Bitmap.Config.ARGB_8888)
        val left = (width - faceWidth) / 2
        for (y in 0 until 240) for (x in 0 until width) {
            val u = (x - left).toFloat() / faceWidth - 0.5f
            val v = (y - 40) / 160f - 0.5f
            // Pattern 0 is an ellipse, u² + v² < 0.25. Pattern 1 fills the whole box, but only in
            // rows where y/10 is even, which gives stripes.
            val inFace = if (face == 0) u * u + v * v < 0.25f else u in -0.5f..0.5f && v in -0.5f..0.5f && (y / 10) % 2 == 0
            // With the defaults, the eyes of pattern 0 are white patches at y 88 to 104 and x 84
            // to 108 and 132 to 156.
            val eye = face == 0 && v in -0.2f..-0.1f && (u in -0.3f..-0.1f || u in 0.1f..0.3f)
            bitmap.setPixel(x, y, if (eye) Color.WHITE else if (inFace) Color.rgb(120, 70, 40) else Color.rgb(225, 225, 225))
        }
        // Quality 95 JPEG, so the bytes that reach the server and the vectoriser are lossy but
        // deterministic for given arguments.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /**
     * The data-URI form in which the API takes photos.
     */
    fun dataUri(jpeg: ByteArray) = "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(jpeg)

    /** What FaceCaptureActivity returns for [jpeg]: the photo file and its little-endian float32 vector. */
    fun captureResult(mode: String, jpeg: ByteArray): Intent {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val photo = File(dir, "result.jpg").apply { writeBytes(jpeg) }
        // The !! fails the test when FaceVectorUtil finds no face, so only face photos can be
        // passed here.
        val vector = FaceVectorUtil.vectorFromJpeg(jpeg)!!
        val buffer = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        vector.forEach { buffer.putFloat(it) }
        // The fixed names result.jpg and result.bin are overwritten on each call, so a later
        // result replaces an earlier one's files.
        val file = File(dir, "result.bin").apply { writeBytes(buffer.array()) }
        return Intent().putExtra(FaceCaptureActivity.EXTRA_MODE, mode)
            .putExtra(FaceCaptureActivity.RESULT_PHOTO_PATH, photo.path)
            .putExtra(FaceCaptureActivity.RESULT_VECTOR_FILE, file.path)
    }

    /** Signed-in API, for preparing and reading the replacement's state. */
    fun api(): DinankitApi {
        if (!app.session.isSignedIn) signIn()
        // Carries the session's token, unlike a DinankitApi built with no arguments.
        return DinankitApi(app.session)
    }
}
