/*
 * Describes one release entry: its version, APK location, notes and whether it is forced.
 */
package com.pelravel.dinankit.kiosk

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean
)
