package com.pelravel.dinankit.kiosk

/**
 * In-memory 1:N recognition.
 *
 * Holds one face vector per roster employee and matches each live selfie by cosine similarity.
 * A top-2 ambiguity margin rejects matches where two employees score too close to each other.
 */
class RosterMatcher(
    private val minScore: Float,
    private val minMargin: Float = 0.045f,
) {
    data class MatchResult(
        val employeeId: Int,
        val name: String,
        val score: Float,
        val secondScore: Float,
    )

    data class Entry(val employee: RosterEmployee, val vector: FloatArray)

    private var entries: List<Entry> = emptyList()

    fun size(): Int = entries.size

    /** Enrolled vector for the employee with [employeeId], or `null` if not loaded. */
    fun entriesFor(employeeId: Int): FloatArray? =
        entries.firstOrNull { it.employee.id == employeeId }?.vector

    /**
     * Replaces the whole roster. identify only sees this list.
     */
    fun setEntries(list: List<Entry>) {
        entries = list
    }

    /** Match a selfie vector against the loaded roster, or `null` if nothing is confident enough. */
    fun identify(selfieVec: FloatArray): MatchResult? {
        // With no roster loaded, nothing can match.
        if (entries.isEmpty()) return null
        val ranked = entries
            .map { it.employee.id to FaceVectorUtil.cosineSimilarity(selfieVec, it.vector) }
            .sortedByDescending { it.second }
        val top = ranked.first()
        // With a single enrolled entry there is no runner-up, so 0 is used.
        val secondScore = ranked.getOrNull(1)?.second ?: 0f
        if (top.second < minScore) return null
        // The margin test runs only when a positive runner-up exists. For example, top 0.80 and
        // second 0.77 differ by 0.03, which is below 0.045, so the match is rejected.
        if (secondScore > 0f && (top.second - secondScore) < minMargin) return null
        // If ids repeat, the first entry with that id supplies the name.
        val emp = entries.first { it.employee.id == top.first }.employee
        return MatchResult(emp.id, emp.name, top.second, secondScore)
    }

    companion object {
        /**
         * Downloads + embeds every employee's match photo. When [align] yields no vector the
         * plain JPEG embedding is used; photos that still give no vector are skipped.
         */
        suspend fun load(
            api: DinankitApi,
            roster: List<RosterEmployee>,
            align: ((ByteArray) -> FloatArray?)? = null,
        ): List<Entry> {
            val out = mutableListOf<Entry>()
            for (emp in roster) {
                if (emp.matchPhotoUrl.isBlank()) continue
                val bytes = api.downloadBytes(emp.matchPhotoUrl) ?: continue
                val vec = align?.invoke(bytes) ?: FaceVectorUtil.vectorFromJpeg(bytes) ?: continue
                if (vec.isEmpty()) continue
                out.add(Entry(emp, vec))
            }
            return out
        }
    }
}
