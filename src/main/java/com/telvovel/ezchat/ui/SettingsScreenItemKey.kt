/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package com.telvovel.ezchat.ui

class SettingsScreenItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
