/*
 * Roster entry with photo URL and attendance flags; checkedOut defaults to false.
 */
package com.pelravel.dinankit.kiosk

data class RosterEmployee(
    val id: Int,
    val name: String,
    val empCode: String,
    val matchPhotoUrl: String,
    val checkedIn: Boolean,
    val checkedOut: Boolean = false,
)
