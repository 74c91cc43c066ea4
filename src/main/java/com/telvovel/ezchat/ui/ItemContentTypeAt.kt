/*
 * Maps an index to the content type of items[i]; an index out of range throws.
 */
package com.telvovel.ezchat.ui

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
