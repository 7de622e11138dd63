package com.pelravel.dinankit.kiosk

/** Outcome of a kiosk update check. */
sealed class UpdateCheckOutcome {
    data object UpToDate : UpdateCheckOutcome()
    data class UpdateAvailable(val info: AppUpdateInfo) : UpdateCheckOutcome()
    /**
     * The check failed. message says why, and no update info is carried.
     */
    data class Error(val message: String) : UpdateCheckOutcome()
}
