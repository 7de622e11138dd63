/*
 * Employee entry holding a numeric id, a name and an employee code.
 */
package com.pelravel.dinankit.kiosk

data class PendingEmployee(val id: Int, val name: String, val empCode: String)
