/*
 * Creates the app-wide SessionStore once, when the application starts.
 */
package com.pelravel.dinankit.kiosk

import android.app.Application

class KioskApp : Application() {
    lateinit var session: SessionStore

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
    }
}
