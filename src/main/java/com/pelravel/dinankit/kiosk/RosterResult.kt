package com.pelravel.dinankit.kiosk

data class RosterResult(
    val ok: Boolean,
    val message: String,
    val employees: List<RosterEmployee>,
    /** Cosine threshold to use for matching. */
    val minScore: Float,
)
