/*
 * Tests the app's update check against the server replacement, whose data file's "update" object a
 * test can edit through update() before the server starts. LoginActivity checks on its own when
 * created, and also on a button and a drawer item. Each case is judged by the latest dialog's
 * title, and showingTitle polls the main looper for it because the check finishes off the main
 * thread. The last test calls AppUpdateChecker directly inside runBlocking to cover blank URLs,
 * bad, missing and empty manifests, and the version comparison.
 */
package com.pelravel.dinankit.kiosk

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Host.start replaces Host.server each time it runs, so this stops only the last server
     * started; a test that starts several must stop the earlier ones itself.
     */
    @After fun stop() { Host.server.stop() }

    /**
     * Runs the edit on the "update" object of the parsed data before the server starts, and
     * returns that server; for example, update { put("versionCode", 14) } serves a manifest with
     * version 14.
     */
    private fun update(edit: JSONObject.() -> Unit) = Host.start { it.getJSONObject("update").edit() }

    /**
     * Reads AppCompat's alertTitle view, so it works only on AppCompat alert dialogs; the !!
     * throws when the dialog has no title view.
     */
    private fun title(dialog: android.app.Dialog) =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Host.waitUntil idles the main looper until the latest dialog is showing, and fails with
     * "timed out" if none appears in time.
     */
    private fun showingTitle(): String {
        Host.waitUntil { Host.dialog()?.isShowing == true }
        return title(Host.dialog()!!)
    }

    /**
     * Each case is a manifest edit, whether the server is stopped before the click, and the title
     * expected. Version 13 gives "Check for update", while a manifest with no versionCode or a
     * stopped server gives "Update check failed"; after that, version 14 through the drawer gives
     * "Update available".
     */
    @Test fun checkForUpdateFromTheLoginScreenAndTheDrawerShowsItsDialogForEachCase() {
        val cases = listOf<Triple<JSONObject.() -> Unit, Boolean, String>>(
            Triple({ put("versionCode", 13) }, false, "Check for update"),
            Triple({ remove("versionCode") }, false, "Update check failed"),
            Triple({ put("versionCode", 13) }, true, "Update check failed"),
        )
        for ((edit, serverDown, expected) in cases) {
            update(edit)
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            // The server stops only after setup, so the click's own check is the one that meets
            // the dead server.
            if (serverDown) Host.server.stop()
            // Forgets the dialogs shown so far, so that Host.dialog() returns the one the click
            // opens and not one from the check at creation.
            ShadowDialog.reset()
            Host.find<View>(login, R.id.buttonCheckUpdate).performClick()
            assertEquals(expected, showingTitle())
            // Stops this case's server before the next update() starts a new one.
            Host.server.stop()
        }
        update { put("versionCode", 14) }
        val kiosk = Host.kiosk()
        ShadowDialog.reset()
        Host.navigate(kiosk, R.id.nav_check_update)
        assertEquals("Update available", showingTitle())
    }

    /**
     * The first tap on the offer's positive button asks for install permission, because
     * Robolectric's package manager starts without it. Once permission is granted, the same button
     * downloads the APK and starts the installer with a content URI and a read grant.
     */
    @Test fun downloadAsksForTheInstallPermissionThenHandsTheInstallerTheReplacementsApk() {
        Host.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Update available", showingTitle())
        val offer = Host.dialog()!!
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Allow installs", showingTitle())
        shadowOf(login.packageManager).setCanRequestPackageInstalls(true)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download runs off the main thread, so the test waits until a start is recorded; peek
        // leaves the record in place for nextStartedActivity below.
        Host.waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val install = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(stubs.server.AttendanceServer.DATA.parentFile, "kiosk-update.apk")
        // Reading through the content resolver checks that the URI resolves to exactly the bytes
        // of kiosk-update.apk beside the data file.
        val served = login.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(apk.readBytes().contentEquals(served))
    }

    /**
     * With forceUpdate set, the dialog cannot be cancelled and has no negative button. Dismissing
     * it by code and then pausing and resuming brings up a new dialog instance.
     */
    @Test fun aForcedUpdateCannotBeDismissedAndComesBackOnResume() {
        update { put("forceUpdate", true) }
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertEquals("Update required", showingTitle())
        val first = Host.dialog()!!
        assertFalse(shadowOf(first).isCancelable)
        assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        first.dismiss()
        controller.pause().resume()
        assertEquals("Update required", showingTitle())
        assertNotSame(first, Host.dialog())
    }

    /**
     * After the automatic prompt is dismissed, a second promptUpdateIfNeeded call, reached by
     * reflection on the private appUpdateFlow field, must not show another dialog.
     */
    @Test fun theAutomaticPromptShowsOncePerSession() {
        Host.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Update available", showingTitle())
        val first = Host.dialog()!!
        first.dismiss()
        val flow = LoginActivity::class.java.getDeclaredField("appUpdateFlow").apply { isAccessible = true }.get(login) as AppUpdateFlow
        flow.promptUpdateIfNeeded()
        Thread.sleep(500)
        // The sleep gives any background check time to finish, and this call idles the main looper
        // once and returns at once, because its condition is already true.
        Host.waitUntil { true }
        assertSame(first, Host.dialog())
    }

    /**
     * A blank URL is refused before any request is made. A manifest without versionCode is
     * invalid, and a missing path reports its HTTP status. A manifest at 13 counts as up to date
     * for current versions 13 and 14, and only current version 12 gets an offer.
     */
    @Test fun theCheckerRefusesBadManifestsAndOffersOnlyAHigherVersion() = runBlocking {
        val checker = AppUpdateChecker()
        val server = update { remove("versionCode") }
        assertEquals(UpdateCheckOutcome.Error("Update URL not configured"), checker.check(" ", 13))
        assertEquals("Invalid update manifest on server", (checker.check(server.manifestUrl, 13) as UpdateCheckOutcome.Error).message)
        assertTrue((checker.check(server.url + "missing.json", 13) as UpdateCheckOutcome.Error).message.startsWith("Server returned 404"))
        server.stop()
        update { put("versionCode", 13) }
        assertEquals(UpdateCheckOutcome.UpToDate, checker.check(Host.server.manifestUrl, 13))
        assertEquals(UpdateCheckOutcome.UpToDate, checker.check(Host.server.manifestUrl, 14))
        assertTrue(checker.check(Host.server.manifestUrl, 12) is UpdateCheckOutcome.UpdateAvailable)
        // Port 0 takes any free port, which is read back through empty.address. A length of -1 in
        // sendResponseHeaders sends a 200 with no body, which the checker reports as an empty
        // manifest.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        empty.start()
        assertEquals(UpdateCheckOutcome.Error("Empty update manifest"), checker.check("http://127.0.0.1:${empty.address.port}/", 13))
        empty.stop(0)
    }
}
