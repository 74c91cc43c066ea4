package com.telvovel.ezchat.core

/**
 * History retention: how long stored history is kept.
 * [cutoff] computes the pruning cutoff; the UI labels options with [label].
 */
object Retention {

    /**
     * This is 24 × 60 × 60 × 1000. Because it is a Long, days * DAY_MS is a Long: 365 days gives
     * 31,536,000,000, above Int's maximum.
     */
    private const val DAY_MS = 86_400_000L

    // Retention options in days; 0 means keep forever.
    val choices = listOf(0, 7, 30, 90, 365)

    /** The pruning cutoff (epoch millis), or null when nothing should be pruned. */
    fun cutoff(nowMs: Long, days: Int): Long? =
        if (days <= 0) null else nowMs - days * DAY_MS

    /** Display label for a retention option. */
    fun label(days: Int): String = when (days) {
        0 -> "Keep forever"
        1 -> "1 day"
        365 -> "1 year"
        else -> "$days days"
    }
}
