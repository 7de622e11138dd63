/*
 * Call outcome pairing a success flag and message with PendingEmployee entries.
 */
package com.pelravel.dinankit.kiosk

data class PendingFacesResult(val ok: Boolean, val message: String, val employees: List<PendingEmployee>)
