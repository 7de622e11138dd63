/*
 * Runs the in-app update cycle for one activity: it checks a remote manifest against this build's
 * version code, shows an update dialog, gets the unknown-sources install permission if needed,
 * downloads the APK behind a progress dialog, then hands it to the installer. Both check methods
 * feed showUpdateDialog, whose Download button goes to beginUpdateDownload. That either detours
 * through the settings screen, parking the update in pendingUpdateInfo for the result callback, or
 * calls downloadAndInstall directly. A forced update is kept in activeForceUpdate so onResume can
 * show it again. Construct this before the activity starts, since result launchers must be
 * registered early.
 */
package com.pelravel.dinankit.kiosk

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

/**
 * Owns version checks, download prompts, and APK install launches.
 */
class AppUpdateFlow(
    private val activity: AppCompatActivity
) {
    private val updateChecker = AppUpdateChecker()
    /** BuildConfig's URL unless the dinankit.update_manifest_url system property points elsewhere. */
    private val manifestUrl = System.getProperty("dinankit.update_manifest_url") ?: BuildConfig.UPDATE_MANIFEST_URL
    /**
     * Limits optional update prompts to one per instance of this flow; forced updates are not held
     * back by it.
     */
    private var updatePromptShownThisSession = false
    /**
     * Kept so onDestroy, a repeated download or the download's own outcome can dismiss it; null
     * when no download dialog is up.
     */
    private var downloadProgressDialog: AlertDialog? = null
    private var updateDialog: AlertDialog? = null
    /**
     * Update waiting for the install permission; only the installPermissionLauncher callback reads
     * it.
     */
    private var pendingUpdateInfo: AppUpdateInfo? = null
    /**
     * Set when a prompt check finds a forced update and cleared when a later prompt check says up
     * to date; an Error result leaves it as it was.
     */
    var activeForceUpdate: AppUpdateInfo? = null
        private set

    /**
     * Runs whenever the settings screen returns, whatever its result code, so the grant is read
     * from canInstallPackages rather than from the result.
     */
    private val installPermissionLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (AppUpdateInstaller.canInstallPackages(activity)) {
                pendingUpdateInfo?.let(::downloadAndInstall)
            } else {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.update_install_permission_denied),
                    Toast.LENGTH_LONG
                ).show()
            }
            // Cleared in both branches so a later return from settings cannot start a stale
            // download.
            pendingUpdateInfo = null
        }

    /**
     * Only the progress dialog is dismissed here; the download coroutine lives in lifecycleScope,
     * which is cancelled with the activity.
     */
    fun onDestroy() {
        downloadProgressDialog?.dismiss()
        downloadProgressDialog = null
    }

    /**
     * Reopens a forced update on every resume, so leaving the app and coming back cannot skip it.
     */
    fun onResume() {
        activeForceUpdate?.let { showUpdateDialog(it) }
    }

    fun promptUpdateIfNeeded() {
        // Skips the network only if the optional prompt was already shown and nothing is forced;
        // with a forced update pending it checks again, so the update can be re-shown or cleared.
        if (updatePromptShownThisSession && activeForceUpdate == null) return
        activity.lifecycleScope.launch {
            when (val outcome = updateChecker.check(manifestUrl, CURRENT_VERSION_CODE)) {
                is UpdateCheckOutcome.UpdateAvailable -> {
                    if (outcome.info.forceUpdate) {
                        activeForceUpdate = outcome.info
                    } else {
                        // Checked again inside the coroutine because two launches can both pass
                        // the first guard before either sets the flag.
                        if (updatePromptShownThisSession) return@launch
                        updatePromptShownThisSession = true
                    }
                    showUpdateDialog(outcome.info)
                }

                is UpdateCheckOutcome.UpToDate -> activeForceUpdate = null
                is UpdateCheckOutcome.Error -> Unit
            }
        }
    }

    /**
     * Manual check: always reports the outcome, ignores the session flag and never changes
     * activeForceUpdate.
     */
    fun checkForUpdate() {
        Toast.makeText(activity, activity.getString(R.string.update_checking), Toast.LENGTH_SHORT).show()
        activity.lifecycleScope.launch {
            when (val outcome = updateChecker.check(manifestUrl, CURRENT_VERSION_CODE)) {
                is UpdateCheckOutcome.UpdateAvailable -> showUpdateDialog(outcome.info)
                is UpdateCheckOutcome.UpToDate -> {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(activity.getString(R.string.check_update))
                        .setMessage(
                            buildString {
                                append(
                                    activity.getString(
                                        R.string.update_up_to_date,
                                        CURRENT_VERSION_NAME
                                    )
                                )
                                append("\n\n")
                                append(
                                    activity.getString(
                                        R.string.update_current_version,
                                        CURRENT_VERSION_NAME,
                                        CURRENT_VERSION_CODE
                                    )
                                )
                            }
                        )
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
                is UpdateCheckOutcome.Error -> {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle(activity.getString(R.string.update_error_title))
                        .setMessage(outcome.message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    private fun showUpdateDialog(info: AppUpdateInfo) {
        // Empty when the release notes are blank, so the message then ends with the version text.
        val notes = buildString {
            if (info.releaseNotes.isNotBlank()) {
                append("\n\n")
                append(activity.getString(R.string.update_release_notes))
                append(":\n")
                append(info.releaseNotes)
            }
        }
        val message = if (info.forceUpdate) {
            activity.getString(
                R.string.update_required_body,
                CURRENT_VERSION_NAME,
                CURRENT_VERSION_CODE,
                info.versionName,
                info.versionCode
            )
        } else {
            activity.getString(
                R.string.update_available_body,
                CURRENT_VERSION_NAME,
                CURRENT_VERSION_CODE,
                info.versionName,
                info.versionCode
            )
        } + notes
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle(
                activity.getString(
                    if (info.forceUpdate) R.string.update_required_title else R.string.update_available_title
                )
            )
            .setMessage(message)
            .setPositiveButton(activity.getString(R.string.update_download)) { _, _ ->
                beginUpdateDownload(info)
            }
        // A forced update gets no Later button and cannot be cancelled, leaving Download as the
        // only way out.
        if (!info.forceUpdate) {
            builder.setNegativeButton(activity.getString(R.string.update_later), null)
        }
        builder.setCancelable(!info.forceUpdate)
        // A resume while the dialog is open replaces it rather than stacking another.
        updateDialog?.dismiss()
        updateDialog = builder.show()
    }

    private fun beginUpdateDownload(info: AppUpdateInfo) {
        // Without permission the download waits; the launcher callback resumes it from
        // pendingUpdateInfo once permission is granted.
        if (!AppUpdateInstaller.canInstallPackages(activity)) {
            pendingUpdateInfo = info
            val builder = MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.update_install_permission_title))
                .setMessage(activity.getString(R.string.update_install_permission_message))
                .setPositiveButton(activity.getString(R.string.update_open_settings)) { _, _ ->
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                    installPermissionLauncher.launch(intent)
                }
            // For a forced update the permission dialog has no Cancel and cannot be dismissed, so
            // Open settings is the only choice.
            if (!info.forceUpdate) {
                builder.setNegativeButton(android.R.string.cancel, null)
            } else {
                builder.setCancelable(false)
            }
            builder.show()
            return
        }
        downloadAndInstall(info)
    }

    private fun downloadAndInstall(info: AppUpdateInfo) {
        // Dismisses a dialog left by an earlier tap before the field is overwritten, so no dialog
        // is left orphaned.
        downloadProgressDialog?.dismiss()
        // Range 0 to 100 matches the percent reported by the download callback; for example, 37
        // fills 37% of the bar.
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
            setPadding(48, 32, 48, 16)
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.update_downloading))
            .setView(progressBar)
            .setCancelable(false)
            .create()
        dialog.show()
        downloadProgressDialog = dialog
        // Download and install run in lifecycleScope, so they stop if the activity is destroyed
        // mid-download.
        activity.lifecycleScope.launch {
            try {
                val apk = AppUpdateInstaller.download(
                    info.apkUrl,
                    activity.cacheDir,
                    info.versionCode
                ) { percent ->
                    progressBar.progress = percent
                }
                // The dialog is closed before the install screen starts, so it does not stay
                // behind the installer.
                downloadProgressDialog?.dismiss()
                downloadProgressDialog = null
                AppUpdateInstaller.launchInstall(activity, apk)
            } catch (e: Exception) {
                downloadProgressDialog?.dismiss()
                downloadProgressDialog = null
                MaterialAlertDialogBuilder(activity)
                    .setTitle(activity.getString(R.string.update_error_title))
                    .setMessage(e.message ?: activity.getString(R.string.update_download_failed))
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    /**
     * Version of the running build, used as the baseline the manifest is compared against.
     */
    private companion object {
        const val CURRENT_VERSION_NAME = BuildConfig.VERSION_NAME
        const val CURRENT_VERSION_CODE = BuildConfig.VERSION_CODE
    }
}
