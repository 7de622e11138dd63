/*
 * Calls DinankitApi directly against a fresh server replacement, started in @Before and stopped in
 * @After. Each result exposes ok, httpCode, message and json, and failures come back as results
 * rather than exceptions. Host.api() signs in through LoginActivity first, so its API carries the
 * session token. An API built with no arguments carries none.
 */
package com.pelravel.dinankit.kiosk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DinankitApiTest {
    @Before fun start() { Host.start() }
    @After fun stop() { Host.server.stop() }

    /**
     * A wrong password returns the server's 401 and its message, while the right one returns the
     * company id and the kiosk object in json.
     */
    @Test fun signInGivesTokenCompanyAndKioskOrTheServersRefusal() {
        val ok = DinankitApi().deviceLogin("front-desk", "desk-2468", "device-key-123")
        assertTrue(ok.ok)
        assertEquals(7, ok.json.getInt("company_id"))
        assertEquals("KSK-01", ok.json.getJSONObject("kiosk").getString("kiosk_code"))
        val bad = DinankitApi().deviceLogin("front-desk", "wrong", "device-key-123")
        assertEquals(401, bad.httpCode)
        assertEquals("Invalid login ID or password.", bad.message)
    }

    /**
     * Without a token the roster call is refused with the server's message. Once the server is
     * stopped, sign-in still returns a failed result that has a non-blank message.
     */
    @Test fun callsWithoutATokenAndWithTheServerDownComeBackAsFailures() {
        val roster = DinankitApi().roster()
        assertFalse(roster.ok)
        assertEquals("Missing or invalid token. Sign in again.", roster.message)
        Host.server.stop()
        val down = DinankitApi().deviceLogin("front-desk", "desk-2468", "device-key-123")
        assertFalse(down.ok)
        assertTrue(down.message.isNotBlank())
    }

    /**
     * Enrolling 102 takes it off the pending list and gives its roster entry a matchPhotoUrl that
     * serves the same JPEG bytes. Employee 101 has no photo, so its URL gives null.
     */
    @Test fun enrolmentMovesAnEmployeeFromPendingToTheRosterWithADownloadablePhoto() {
        val api = Host.api()
        assertEquals(listOf(101, 102, 103), api.pendingFaces().employees.map { it.id })
        assertTrue(api.roster().employees.all { it.matchPhotoUrl.isBlank() })
        val jpeg = Host.photo()
        assertTrue(api.enrollFace(102, Host.dataUri(jpeg)).ok)
        assertEquals(listOf(101, 103), api.pendingFaces().employees.map { it.id })
        val url = api.roster().employees.single { it.id == 102 }.matchPhotoUrl
        assertTrue(jpeg.contentEquals(api.downloadBytes(url)))
        assertEquals(null, api.downloadBytes(Host.server.apiBaseUrl + "kiosk/photos/101.jpg"))
    }

    /**
     * Check-out before check-in is refused, a second check-in gets 409 with the server's wording,
     * and an unknown id gets "Unknown employee.".
     */
    @Test fun checkInThenOutIsRecordedAndASecondCheckInIsRefused() {
        val api = Host.api()
        val photo = Host.dataUri(Host.photo())
        assertFalse(api.checkOut(101, photo, 0.9f).ok)
        assertTrue(api.checkIn(101, photo, 0.9f).ok)
        val second = api.checkIn(101, photo, 0.9f)
        assertEquals(409, second.httpCode)
        assertEquals("Asha Rao has already checked in today.", second.message)
        assertTrue(api.roster().employees.single { it.id == 101 }.let { it.checkedIn && !it.checkedOut })
        assertTrue(api.checkOut(101, photo, 0.9f).ok)
        assertTrue(api.roster().employees.single { it.id == 101 }.checkedOut)
        assertEquals("Unknown employee.", api.checkIn(999, photo, 0.9f).message)
    }
}
