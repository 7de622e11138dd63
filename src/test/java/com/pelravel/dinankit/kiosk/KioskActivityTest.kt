/*
 * Drives KioskActivity against the server replacement, with the update manifest's versionCode
 * pinned at 13. The camera is never opened: a test clicks a kiosk control, and capture() takes the
 * recorded start-for-result intent, checks its mode and feeds back Host.captureResult. Server
 * state is prepared and read through the signed-in api from @Before, for example by enrolling
 * faces before the kiosk loads its roster. Confirmation dialogs are answered through the latest
 * AlertDialog, and status text is awaited because attendance calls finish off the main thread.
 */
package com.pelravel.dinankit.kiosk

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskActivityTest {
    private lateinit var api: DinankitApi

    @Before fun start() {
        Host.start { it.getJSONObject("update").put("versionCode", 13) }
        api = Host.api()
    }

    @After fun stop() { Host.server.stop() }

    /**
     * single throws when the id is absent or appears twice.
     */
    private fun today(id: Int) = api.roster().employees.single { it.id == id }

    /** Answers the capture the kiosk opened with what FaceCaptureActivity returns for [jpeg]. */
    private fun capture(kiosk: KioskActivity, expectedMode: String, jpeg: ByteArray) {
        // Consumes the recorded start, so each capture answers the start it follows; it throws
        // when nothing was started for a result.
        val started = shadowOf(kiosk).nextStartedActivityForResult.intent
        assertEquals(expectedMode, started.getStringExtra(FaceCaptureActivity.EXTRA_MODE))
        // Delivers the result straight to the kiosk's result handling, as if FaceCaptureActivity
        // had returned.
        shadowOf(kiosk).receiveResult(started, Activity.RESULT_OK, Host.captureResult(expectedMode, jpeg))
    }

    private fun cameraCheckIn(kiosk: KioskActivity, jpeg: ByteArray) {
        Host.find<View>(kiosk, R.id.buttonOpenCameraCheckIn).performClick()
        capture(kiosk, FaceCaptureActivity.MODE_AUTO_IDENTIFY, jpeg)
    }

    private fun confirm(message: String) {
        val dialog = Host.dialog()!!
        assertTrue(dialog.isShowing)
        // Reads the AlertDialog's standard message view.
        assertEquals(message, dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun waitForStatus(kiosk: KioskActivity, status: String) =
        Host.waitUntil { Host.text(kiosk, R.id.textHomeStatus) == status }

    /** The staff list's row for [id], bound by the kiosk's own adapter. */
    private fun rowButton(kiosk: KioskActivity, id: Int): Button {
        Host.navigate(kiosk, R.id.nav_pending_faces)
        assertEquals(View.VISIBLE, Host.find<View>(kiosk, R.id.panelPending).visibility)
        val list = Host.find<RecyclerView>(kiosk, R.id.listPending)
        val adapter = list.adapter!!
        val names = api.roster().employees.associate { it.name to it.id }
        for (i in 0 until adapter.itemCount) {
            // A fresh holder of view type 0 is made and bound for each position, so every row is
            // assumed to use that type.
            val holder = adapter.createViewHolder(list, 0)
            adapter.bindViewHolder(holder, i)
            val name = holder.itemView.findViewById<android.widget.TextView>(R.id.textName)!!.text.toString()
            if (names[name] == id) return holder.itemView.findViewById(R.id.buttonAction)!!
        }
        throw AssertionError("no row for $id")
    }

    @Test fun homeShowsTheKioskLabelAndTheRosterCount() {
        // Enrolled before kiosk() loads the roster, so the count reads 1.
        api.enrollFace(101, Host.dataUri(Host.photo()))
        val kiosk = Host.kiosk()
        assertEquals("Front desk", Host.text(kiosk, R.id.textKioskTitle))
        assertEquals("1 faces ready", Host.text(kiosk, R.id.textHomeRosterCount))
    }

    /**
     * Pattern 1 does not match an enrolled pattern 0 face. The matching face then gets check-in,
     * then check-out, and a third capture is told the day is complete with no dialog.
     */
    @Test fun cameraChecksInThenOutThenReportsTheDayCompleteAndMissesAnotherFace() {
        val face = Host.photo()
        api.enrollFace(101, Host.dataUri(face))
        val kiosk = Host.kiosk()
        cameraCheckIn(kiosk, Host.photo(face = 1))
        // Asserted without waiting, so the no-match status is already set when the result is
        // delivered.
        assertEquals("Face not recognised. Please try again.", Host.text(kiosk, R.id.textHomeStatus))
        cameraCheckIn(kiosk, face)
        confirm("Check in as Asha Rao?")
        waitForStatus(kiosk, "Asha Rao checked in")
        assertTrue(today(101).checkedIn)
        cameraCheckIn(kiosk, face)
        confirm("Check out as Asha Rao?")
        waitForStatus(kiosk, "Asha Rao checked out.")
        assertTrue(today(101).checkedOut)
        cameraCheckIn(kiosk, face)
        assertEquals("Asha Rao has already checked in and out today.", Host.text(kiosk, R.id.textHomeStatus))
    }

    @Test fun notMeRecordsNothingAndTheServersRefusalIsShown() {
        val face = Host.photo()
        api.enrollFace(101, Host.dataUri(face))
        val kiosk = Host.kiosk()
        cameraCheckIn(kiosk, face)
        // The negative button sends nothing, so the server still shows no check-in.
        Host.dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(today(101).checkedIn)
        // A check-in made through the API behind the kiosk's back makes the kiosk's confirmed
        // check-in meet the server's refusal, which the status then shows.
        api.checkIn(101, Host.dataUri(face), 1f)
        cameraCheckIn(kiosk, face)
        confirm("Check in as Asha Rao?")
        waitForStatus(kiosk, "Asha Rao has already checked in today.")
    }

    @Test fun aRowWithoutAFaceEnrolsTheCapturedPhotoForThatEmployee() {
        val kiosk = Host.kiosk()
        // Nobody is enrolled yet, so every row lacks a face and offers capture.
        assertEquals("No faces enrolled yet", Host.text(kiosk, R.id.textHomeRosterCount))
        val button = rowButton(kiosk, 102)
        assertEquals("Capture face", button.text.toString())
        button.performClick()
        // peek leaves the record in place for capture() to consume.
        assertEquals(102, shadowOf(kiosk).peekNextStartedActivityForResult().intent.getIntExtra(FaceCaptureActivity.EXTRA_EMPLOYEE_ID, 0))
        capture(kiosk, FaceCaptureActivity.MODE_CAPTURE_FACE, Host.photo())
        waitForStatus(kiosk, "Face enrolled for Ben Okafor.")
        // The count is refreshed after enrolment, so the test waits for it rather than reading it
        // once.
        Host.waitUntil { Host.text(kiosk, R.id.textHomeRosterCount) == "1 faces ready" }
        assertFalse(api.pendingFaces().employees.any { it.id == 102 })
    }

    /**
     * A face row starts MODE_CHECK_IN. A capture that matches another enrolled employee, 101's
     * pattern 1, is not accepted for 103.
     */
    @Test fun aRowWithAFaceChecksInOnlyWhenTheCaptureMatchesThatEmployee() {
        val face = Host.photo()
        api.enrollFace(103, Host.dataUri(face))
        api.enrollFace(101, Host.dataUri(Host.photo(face = 1)))
        val kiosk = Host.kiosk()
        rowButton(kiosk, 103).performClick()
        capture(kiosk, FaceCaptureActivity.MODE_CHECK_IN, Host.photo(face = 1))
        assertEquals("Face not recognised. Please try again.", Host.text(kiosk, R.id.textHomeStatus))
        rowButton(kiosk, 103).performClick()
        capture(kiosk, FaceCaptureActivity.MODE_CHECK_IN, face)
        waitForStatus(kiosk, "Chen Li checked in")
        assertTrue(today(103).checkedIn)
    }

    @Test fun aRosterWithAnUnusablePhotoIsCountedAsPartial() {
        api.enrollFace(101, Host.dataUri(Host.photo()))
        // Width 4 with faceWidth 0 is background only, so this photo counts as not usable and the
        // roster reads as partial.
        api.enrollFace(102, Host.dataUri(Host.photo(width = 4, faceWidth = 0)))
        val kiosk = Host.kiosk()
        assertEquals("1 of 2 faces ready (some photos not usable)", Host.text(kiosk, R.id.textHomeRosterCount))
    }

    /**
     * Sign-out clears the sign-in but keeps the device key, starts LoginActivity and finishes the
     * kiosk.
     */
    @Test fun signOutClearsTheSessionAndReturnsToSignIn() {
        val kiosk = Host.kiosk()
        val deviceKey = Host.app.session.deviceKey
        Host.navigate(kiosk, R.id.nav_sign_out)
        assertFalse(Host.app.session.isSignedIn)
        assertEquals(deviceKey, Host.app.session.deviceKey)
        assertEquals(LoginActivity::class.java.name, shadowOf(kiosk).nextStartedActivity.component!!.className)
        assertTrue(kiosk.isFinishing)
    }
}
