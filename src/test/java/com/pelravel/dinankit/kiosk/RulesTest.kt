/*
 * Checks under Robolectric when RosterMatcher accepts a best match and which roster photos become
 * matcher entries. It also covers what FaceVectorUtil gives for vectors, cosine scores and rotated
 * photos, when SessionStore counts as signed in, and how a staff row's button and meta line follow
 * its data. Tests that need the network start the local server through Host and stop it before
 * they return.
 */
package com.pelravel.dinankit.kiosk

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A roster employee with no match photo URL unless one is given.
     */
    private fun employee(id: Int, url: String = "") = RosterEmployee(id, "Employee $id", "E$id", url, false)

    @Test fun identifyNeedsTheMinScoreAndAClearMarginOverTheRunnerUp() {
        val matcher = RosterMatcher(0.8f)
        assertNull(matcher.identify(floatArrayOf(1f, 0f, 0f)))
        matcher.setEntries(listOf(RosterMatcher.Entry(employee(1), floatArrayOf(1f, 0f, 0f))))
        // With one entry there is no runner-up, so the second score is 0.
        assertEquals(0f, matcher.identify(floatArrayOf(1f, 0.2f, 0f))!!.secondScore)
        matcher.setEntries(listOf(RosterMatcher.Entry(employee(1), floatArrayOf(1f, 0f, 0f)),
            RosterMatcher.Entry(employee(2), floatArrayOf(0f, 1f, 0f))))
        // By cosine the query scores about 0.98 against employee 1 and 0.20 against employee 2:
        // above 0.8 and far ahead.
        assertEquals(1, matcher.identify(floatArrayOf(1f, 0.2f, 0f))!!.employeeId)
        // By cosine this query scores only about 0.74 against employee 1, under the 0.8 minimum.
        assertNull(matcher.identify(floatArrayOf(1f, 0.9f, 0f)))
        matcher.setEntries(listOf(RosterMatcher.Entry(employee(1), floatArrayOf(1f, 0f, 0f)),
            RosterMatcher.Entry(employee(2), floatArrayOf(1f, 0.05f, 0f))))
        // By cosine the two entries score about 0.9998 and 0.9995, both above the minimum but
        // nearly tied, so no one is picked.
        assertNull(matcher.identify(floatArrayOf(1f, 0.02f, 0f)))
    }

    @Test fun loadSkipsBlankUrlsAndPhotosThatCannotBeFetchedOrUsed() = runBlocking {
        val server = Host.start()
        val api = Host.api()
        api.enrollFace(101, Host.dataUri(Host.photo()))
        api.enrollFace(102, Host.dataUri(Host.photo(width = 4, faceWidth = 0)))
        // Roster employees without an enrolled photo carry a blank URL. Employee 104's URL names a
        // photo that was never enrolled. Employee 102's photo is enrolled but is expected to be
        // unusable.
        val roster = api.roster().employees + employee(104, server.apiBaseUrl + "kiosk/photos/104.jpg")
        assertEquals(listOf(101), RosterMatcher.load(api, roster).map { it.employee.id })
        server.stop()
    }

    @Test fun vectorsHaveOneLengthAndCosineToleratesBadInput() {
        val wide = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)
        assertEquals(1568, FaceVectorUtil.vectorFromBitmap(wide)!!.size)
        // The source bitmap stays with the caller; the call does not recycle it.
        assertFalse(wide.isRecycled)
        val frame = wide.copy(Bitmap.Config.ARGB_8888, false)
        assertEquals(1568, FaceVectorUtil.vectorFromFaceCrop(frame, Rect(0, 0, 100, 60))!!.size)
        assertFalse(frame.isRecycled)
        assertEquals(1568, FaceVectorUtil.vectorFromJpeg(Host.photo())!!.size)
        // An image 7 pixels wide is expected to give no vector at all.
        assertNull(FaceVectorUtil.vectorFromBitmap(Bitmap.createBitmap(7, 100, Bitmap.Config.ARGB_8888)))
        // Unequal lengths, empty arrays and a zero vector all score 0 instead of failing. Exact
        // opposites also score 0 here rather than -1.
        assertEquals(0f, FaceVectorUtil.cosineSimilarity(floatArrayOf(1f), floatArrayOf(1f, 0f)))
        assertEquals(0f, FaceVectorUtil.cosineSimilarity(floatArrayOf(), floatArrayOf()))
        assertEquals(0f, FaceVectorUtil.cosineSimilarity(floatArrayOf(0f, 0f), floatArrayOf(1f, 0f)))
        assertEquals(0f, FaceVectorUtil.cosineSimilarity(floatArrayOf(1f), floatArrayOf(-1f)))
    }

    @Test fun photosAreDownSampledAndTurnedUprightByTheirExifRotation() {
        val file = File.createTempFile("photo", ".jpg").apply { writeBytes(Host.photo(width = 480)) }
        assertEquals(0, FaceVectorUtil.exifRotationDegrees(File("missing.jpg")))
        val plain = FaceVectorUtil.loadOrientedBitmap(file, maxEdge = 200)!!
        // The 480-wide photo comes back at 120 by 60 under a longer-edge limit of 200.
        assertEquals(listOf(120, 60), listOf(plain.width, plain.height))
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        assertEquals(90, FaceVectorUtil.exifRotationDegrees(file))
        val turned = FaceVectorUtil.loadOrientedBitmap(file, maxEdge = 200)!!
        // A 90-degree EXIF rotation swaps width and height.
        assertEquals(listOf(60, 120), listOf(turned.width, turned.height))
    }

    @Test fun aSessionNeedsTokenTenantAndKioskCodeAndKeepsItsDeviceKey() {
        val session = SessionStore(Host.app)
        val key = session.deviceKey
        assertTrue(key.length >= 12)
        session.token = "t"; session.tenantId = 7
        assertFalse(session.isSignedIn)
        session.kioskCode = "K"
        assertTrue(session.isSignedIn)
        // A tenant ID of 0 counts as missing.
        session.tenantId = 0
        assertFalse(session.isSignedIn)
        // clear drops the sign-in but keeps the device key.
        session.clear()
        assertNull(session.token)
        assertEquals(key, session.deviceKey)
    }

    @Test fun aRowsButtonAndMetaLineFollowItsFaceAndCheckIn() {
        val clicked = mutableListOf<Int>()
        val adapter = KioskEmployeeAdapter { clicked += it.id }
        val parent = FrameLayout(ContextThemeWrapper(Host.app, R.style.Theme_DinankitKiosk))
        // Each row gets a fresh holder and its own one-row list, bound at position 0.
        fun bind(row: KioskStaffRow): View = adapter.createViewHolder(parent, 0).also {
            adapter.submit(listOf(row)); adapter.bindViewHolder(it, 0) }.itemView
        fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
        val checkedIn = bind(KioskStaffRow(1, "A", "E1", true, true, matchPhotoUrl = "u"))
        assertEquals("Check in", checkedIn.text(R.id.buttonAction))
        assertFalse(checkedIn.findViewById<View>(R.id.buttonAction)!!.isEnabled)
        assertEquals("E1 · Checked in", checkedIn.text(R.id.textMeta))
        // A row with no match photo URL offers face capture, and its button stays enabled.
        val noFace = bind(KioskStaffRow(2, "B", "", false, true, matchPhotoUrl = ""))
        assertEquals("Capture face", noFace.text(R.id.buttonAction))
        assertTrue(noFace.findViewById<View>(R.id.buttonAction)!!.isEnabled)
        val plain = bind(KioskStaffRow(3, "C", "", true, false, matchPhotoUrl = "u"))
        assertEquals(View.GONE, plain.findViewById<View>(R.id.textMeta)!!.visibility)
        plain.findViewById<View>(R.id.buttonAction)!!.performClick()
        assertEquals(listOf(3), clicked)
        // Row 2 keeps its meta line even though its code is blank, like row 3's.
        assertNotEquals(View.GONE, noFace.findViewById<View>(R.id.textMeta)!!.visibility)
    }
}
