/*
 * Checks Retention.cutoff and its labels for zero, negative and year-long day counts.
 */
package com.telvovel.ezchat.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RetentionTest {

    @Test
    fun keepForeverPrunesNothingAndAYearDoesNotOverflow() {
        assertNull(Retention.cutoff(1_000, 0))
        assertNull(Retention.cutoff(1_000, -7))
        // 365 days is 31,536,000,000 ms, beyond Int range.
        assertEquals(40_000_000_000L - 31_536_000_000L, Retention.cutoff(40_000_000_000L, 365))
        assertEquals(listOf("Keep forever", "7 days", "1 year"), listOf(0, 7, 365).map(Retention::label))
    }
}
