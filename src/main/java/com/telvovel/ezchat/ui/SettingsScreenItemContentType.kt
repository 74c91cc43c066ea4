/*
 * Adapts a per-item content type function into a lookup by index over a fixed list.
 */
package com.telvovel.ezchat.ui

class SettingsScreenItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
