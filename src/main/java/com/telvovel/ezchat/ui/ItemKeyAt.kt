/*
 * Maps an index to the key of items[i]; an index out of range throws.
 */
package com.telvovel.ezchat.ui

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
