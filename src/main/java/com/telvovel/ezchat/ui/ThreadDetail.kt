package com.telvovel.ezchat.ui

/**
 * notificationGone defaults to false, so leaving it out treats the source notification as still
 * present.
 */
data class ThreadDetail(
    val thread: ThreadUi,
    val messages: List<MessageUi>,
    val replyMode: ReplyMode,
    /** True when the source notification is already gone. */
    val notificationGone: Boolean = false,
)
