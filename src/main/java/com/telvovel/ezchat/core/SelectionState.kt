package com.telvovel.ezchat.core

/**
 * Small pure state holder for selection mode. Every transition returns a new
 * value.
 */
data class SelectionState<K>(
    val selected: Set<K> = emptySet(),
) {
    val isSelecting: Boolean get() = selected.isNotEmpty()
    val count: Int get() = selected.size

    /**
     * Any earlier selection is discarded.
     */
    fun enter(key: K): SelectionState<K> = SelectionState(setOf(key))

    /**
     * Removing the last key leaves an empty set, so isSelecting turns false and selection mode
     * ends.
     */
    fun toggle(key: K): SelectionState<K> =
        SelectionState(if (key in selected) selected - key else selected + key)

    fun selectAll(keys: Iterable<K>): SelectionState<K> =
        SelectionState(keys.toSet())

    fun clear(): SelectionState<K> = SelectionState()

    fun contains(key: K): Boolean = key in selected
}
