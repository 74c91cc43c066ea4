package com.telvovel.ezchat.ui

/**
 * Gives every item a null content type, so all items share one type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
