/*
 * Drives LoginActivity under Robolectric against the local server that Host starts. It checks what
 * a sign-in saves in the session, which message each refused sign-in shows, and that a saved
 * session makes the next launch go straight to KioskActivity. Every test starts a server, and stop
 * closes it after each test.
 */
package com.pelravel.dinankit.kiosk

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @After fun stop() { Host.server.stop() }

    /**
     * Starts the server with the first kiosk record of its data changed by edit, so a test can
     * vary the account that the sign-in answers with.
     */
    private fun kioskAccount(edit: JSONObject.() -> Unit) = Host.start { it.getJSONArray("kiosks").getJSONObject(0).edit() }

    @Test fun signInSavesTheSessionAndOpensTheKioskWhichTheNextStartSkipsTo() {
        Host.start()
        val (_, started) = Host.signIn()
        assertEquals(KioskActivity::class.java.name, started!!.component!!.className)
        val session = Host.app.session
        assertEquals(7, session.tenantId)
        assertEquals("KSK-01", session.kioskCode)
        assertEquals("Front desk", session.kioskLabel)
        // A fresh launch after the sign-in skips the form: it opens KioskActivity and finishes.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(KioskActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test fun blankFieldsAndAWrongPasswordShowTheirMessageAndStayOnTheForm() {
        Host.start()
        val (blank, none) = Host.signIn(password = "")
        assertNull(none)
        assertEquals("Enter kiosk login ID and password.", Host.text(blank, R.id.textError))
        val (wrong, stays) = Host.signIn(password = "nope")
        assertNull(stays)
        assertEquals("Invalid login ID or password.", Host.text(wrong, R.id.textError))
        assertFalse(Host.app.session.isSignedIn)
    }

    @Test fun aSignInWithoutKioskCodeOrCompanyIsRefusedAndTenantIdStandsInForCompanyId() {
        kioskAccount { put("kiosk_code", "") }
        assertEquals("Login OK but kiosk code missing. Check admin kiosk setup.", Host.text(Host.signIn().first, R.id.textError))
        // Each kioskAccount call starts a new server, so the previous one is stopped first.
        Host.server.stop()
        kioskAccount { remove("company_id") }
        assertEquals("Sign-in OK but company ID missing. Contact admin.", Host.text(Host.signIn().first, R.id.textError))
        assertFalse(Host.app.session.isSignedIn)
        Host.server.stop()
        // With company_id removed, tenant_id 9 is expected in its place, and a blank label is
        // expected to come back as Lobby.
        kioskAccount { remove("company_id"); put("tenant_id", 9); put("label", "") }
        assertTrue(Host.signIn().second != null)
        assertEquals(9, Host.app.session.tenantId)
        assertEquals("Lobby", Host.app.session.kioskLabel)
    }
}
