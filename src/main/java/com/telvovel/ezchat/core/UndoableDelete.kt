package com.telvovel.ezchat.core

/**
 * Hides conversations for a few seconds before they are really removed, so the user can take it
 * back.
 *
 * Several deletes can overlap, and undo must rewind exactly the one it was aimed at. So each
 * batch carries an id, undo takes an id, and a commit frees only the batches that have actually
 * elapsed.
 *
 * @param undoWindowMs how long a delete can be undone before it is committed.
 */
class UndoableDelete<K>(private val undoWindowMs: Long = UNDO_MS) {

    /** One delete that can still be taken back. */
    data class Batch<K>(val id: Long, val keys: Set<K>, val stagedAt: Long)

    /**
     * Batches are kept in staging order, so the last one is the latest. A key held by two batches
     * stays hidden until both are released.
     */
    private val batches = mutableListOf<Batch<K>>()
    private var nextId = 1L

    /** Keys that are hidden but have NOT been committed yet. */
    val hidden: Set<K> get() = batches.flatMap { it.keys }.toHashSet()

    /** The batch most recently staged, which is what a bare Undo refers to. */
    val latest: Batch<K>? get() = batches.lastOrNull()

    /**
     * Begin an undo window for [keys]. Returns the batch to undo, or null when there was nothing
     * to stage.
     */
    fun stage(keys: Collection<K>, now: Long): Batch<K>? {
        // An empty request stages nothing and consumes no id.
        if (keys.isEmpty()) return null
        // Ids count up from 1 and are never reused. Duplicate keys collapse into one set.
        val batch = Batch(nextId++, keys.toSet(), now)
        batches.add(batch)
        return batch
    }

    /** Put the batch back and return its keys, or an empty set if it is unknown. Never deletes. */
    fun undo(batchId: Long? = latest?.id): Set<K> {
        // When no batch exists, the id is null and nothing matches, so undo returns an empty set.
        val index = batches.indexOfFirst { batchId != null && it.id == batchId }
        if (index < 0) return emptySet()
        return batches.removeAt(index).keys
    }

    /**
     * Release the batches whose window has elapsed as of [now] and return their keys, which the
     * caller may now delete permanently. Batches still inside the window stay hidden, so a
     * second delete cannot sweep up a conversation that can still be taken back.
     */
    fun commitDue(now: Long): Set<K> {
        // The window is inclusive. A batch staged at 1000 with a 5000 ms window is due at 6000. If
        // now is before the staging time, the batch stays hidden.
        val due = batches.filter { now - it.stagedAt >= undoWindowMs }
        batches.removeAll(due)
        return due.flatMapTo(HashSet()) { it.keys }
    }

    /** Close every window at once and return all the keys that were hidden. */
    fun commitAll(): Set<K> {
        // The key set is built before the list is cleared, so the returned keys survive the clear.
        val keys = hidden
        batches.clear()
        return keys
    }

    companion object {
        const val UNDO_MS = 5_000L

        /** The message shown for a pending delete of [count] conversations. */
        fun undoMessage(count: Int): String =
            if (count == 1) "Conversation deleted" else "$count conversations deleted"
    }
}
