/*
 * The start: the host's part and no more. Starts the server replacement (stubs/server) on
 * 127.0.0.1, points the app's settings at it, launches in Robolectric the launcher activity that
 * the manifest names, and prints what the first screen shows.
 * Run: mvn -q test-compile exec:exec@start
 */
package com.pelravel.dinankit.kiosk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.AttendanceServer

@RunWith(RobolectricTestRunner::class)
class StartKiosk {

    @Test
    fun start() {
        val server = AttendanceServer().start()
        System.setProperty("dinankit.api_base_url", server.apiBaseUrl)
        System.setProperty("dinankit.update_manifest_url", server.manifestUrl)
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        println("Server replacement at ${server.url}")
        println("== ${launch.component!!.shortClassName} ==")
        print(activity.window.decorView)
        // The update check at start runs off the main thread; its dialog, if any, comes up over the form.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog != null) { println("== dialog =="); print(dialog.window!!.decorView); break }
            Thread.sleep(100)
        }
        server.stop()
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("${view.hint}: ${view.text}____")
            is Button -> println("[ ${view.text} ]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartKiosk::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
