/*
 * One employee as listed on the kiosk, with face-enrolment and attendance flags.
 */
package com.pelravel.dinankit.kiosk

data class KioskStaffRow(
    val id: Int,
    val name: String,
    val empCode: String,
    val hasFace: Boolean,
    val checkedIn: Boolean,
    val checkedOut: Boolean = false,
    val matchPhotoUrl: String,
)
