package com.pelravel.dinankit.kiosk

// ====================================================================
// Domain DTOs
// ====================================================================

data class RosterResult(
    val ok: Boolean,
    val message: String,
    val employees: List<RosterEmployee>,
    /** Cosine threshold to use for matching. */
    val minScore: Float,
)
