/*
 * Tests SelectionState's enter and toggle transitions and UndoableDelete's batches. A batch hides
 * its keys until it is undone or committed once its 5,000 ms window has passed.
 */
package com.telvovel.ezchat.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SelectionAndUndoTest {

    @Test
    fun enteringReplacesTheSelectionAndTogglingTheLastKeyEndsIt() {
        // enter gives {a}, toggle adds b, and the second enter replaces both with {c}.
        val s = SelectionState<String>().enter("a").toggle("b").enter("c")
        assertEquals(setOf("c"), s.selected)
        assertFalse(s.toggle("c").isSelecting)
    }

    @Test
    fun undoRewindsOnlyItsOwnBatchAndAKeyInTwoBatchesStaysHiddenUntilBoth() {
        val undo = UndoableDelete<String>(5_000)
        assertNull(undo.stage(emptyList(), 0))
        val first = undo.stage(listOf("a", "b"), 1_000)!!
        val second = undo.stage(listOf("b", "c"), 2_000)!!
        assertEquals(1L, first.id)
        // b is still in the first batch, so it stays hidden.
        assertEquals(setOf("b", "c"), undo.undo(second.id))
        assertEquals(setOf("a", "b"), undo.hidden)
        // An unknown id undoes nothing.
        assertEquals(emptySet<String>(), undo.undo(99))
        undo.stage(listOf("b"), 3_000)
        // The first batch, staged at 1,000, is due at 6,000; the {b} batch from 3,000 is not, so b
        // stays hidden even though it is returned here.
        assertEquals(setOf("a", "b"), undo.commitDue(6_000))
        assertEquals(setOf("b"), undo.hidden)
    }

    @Test
    fun theWindowIsInclusiveAndACommitLeavesYoungerBatchesStaged() {
        val undo = UndoableDelete<String>(5_000)
        undo.stage(listOf("a"), 1_000)
        undo.stage(listOf("b"), 2_000)
        // 1,000 plus 5,000 is 6,000, so 5,999 is one short and 6,000 commits.
        assertEquals(emptySet<String>(), undo.commitDue(5_999))
        assertEquals(setOf("a"), undo.commitDue(6_000))
        assertEquals(setOf("b"), undo.commitAll())
        assertEquals("3 conversations deleted", UndoableDelete.undoMessage(3))
    }
}
