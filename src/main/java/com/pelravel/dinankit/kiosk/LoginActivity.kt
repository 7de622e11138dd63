/*
 * Sign-in screen for the kiosk. It skips straight to KioskActivity when the session is already
 * signed in. Otherwise it sends the entered login ID, password and the session's device key to
 * DinankitApi.deviceLogin on the IO dispatcher. It checks the reply for a token, kiosk code and
 * company ID, stores them with a display label in app.session, then opens KioskActivity and closes
 * itself. AppUpdateFlow is created first and receives the resume and destroy callbacks.
 */
package com.pelravel.dinankit.kiosk

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pelravel.dinankit.kiosk.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding : ActivityLoginBinding
    val api = DinankitApi()
    private lateinit var appUpdateFlow: AppUpdateFlow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before the signed-in check so onDestroy can still hand off to it when the
        // activity finishes immediately.
        appUpdateFlow = AppUpdateFlow(this)

        val app = application as KioskApp
        if (app.session.isSignedIn) {
            // On this path binding is never inflated, so nothing that touches binding may run
            // after this return.
            startActivity(Intent(this, KioskActivity::class.java)); finish(); return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.textVersion.text = getString(R.string.update_current_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        binding.buttonSignIn.setOnClickListener { attemptLogin() }
        binding.buttonCheckUpdate.setOnClickListener { appUpdateFlow.checkForUpdate() }
        appUpdateFlow.promptUpdateIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        if (::appUpdateFlow.isInitialized) {
            appUpdateFlow.onResume()
        }
    }

    override fun onDestroy() {
        if (::appUpdateFlow.isInitialized) {
            appUpdateFlow.onDestroy()
        }
        super.onDestroy()
    }

    private fun attemptLogin() {
        binding.textError.visibility = View.GONE
        // The login ID is trimmed but the password is sent as typed. Null text becomes "" and is
        // caught by the blank check.
        val loginId = binding.inputLoginId.text?.toString()?.trim() ?: ""
        val password = binding.inputPassword.text?.toString() ?: ""
        if (loginId.isBlank() || password.isBlank()) {
            showError("Enter kiosk login ID and password.")
            return
        }
        // The button stays disabled until the call returns, so a second login cannot start
        // meanwhile.
        binding.buttonSignIn.isEnabled = false
        binding.progress.visibility = View.VISIBLE
        val app = application as KioskApp
        val deviceKey = app.session.deviceKey
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the UI updates
        // after withContext run only while it is alive.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                api.deviceLogin(loginId, password, deviceKey)
            }
            // Progress and button are restored before any result check, so every failure branch
            // leaves the form usable.
            binding.progress.visibility = View.GONE
            binding.buttonSignIn.isEnabled = true
            if (!result.ok) {
                showError(result.message)
                return@launch
            }
            val json = result.json
            val token = json.optString("token")
            val kiosk = json.optJSONObject("kiosk")
            val kioskCode = kiosk?.optString("kiosk_code") ?: ""
            if (token.isBlank() || kioskCode.isBlank()) {
                showError("Login OK but kiosk code missing. Check admin kiosk setup.")
                return@launch
            }
            app.session.token = token
            // company_id takes priority, tenant_id is the fallback, and 0 means both are absent.
            // For example, {"tenant_id":7} gives 7, while {} gives 0 and fails below.
            val tenantId = json.optInt("company_id", json.optInt("tenant_id", 0))
            if (tenantId < 1) {
                showError("Sign-in OK but company ID missing. Contact admin.")
                return@launch
            }
            app.session.tenantId = tenantId
            app.session.kioskCode = kioskCode
            // Uses a non-blank label, then a non-blank location, then the kiosk code. For example,
            // label "" and location "Gate 2" give "Gate 2".
            app.session.kioskLabel =
                kiosk?.optString("label")?.takeIf { it.isNotBlank() }
                    ?: kiosk?.optString("location")?.takeIf { it.isNotBlank() }
                    ?: kioskCode
            // finish removes this screen from the back stack, so Back from the kiosk screen does
            // not return here.
            startActivity(Intent(this@LoginActivity, KioskActivity::class.java)); finish()
        }
    }

    private fun showError(msg: String) { binding.textError.text = msg; binding.textError.visibility = View.VISIBLE }
}
