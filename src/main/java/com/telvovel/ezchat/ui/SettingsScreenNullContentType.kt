package com.telvovel.ezchat.ui

// Default content type: every item maps to null.
object SettingsScreenNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so any item, including null, gets the same type.
     */
    override operator fun invoke(item: Any?): Any? = null
}
