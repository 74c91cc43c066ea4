package com.telvovel.ezchat.core

/** Normalized, app-agnostic view of a chat notification. */
data class ParsedNotification(
    val appPackage: String,
    /** Identity of the conversation thread. */
    val conversationKey: String,
    /** Human-readable conversation name. */
    val title: String,
    val isGroup: Boolean,
    val messages: List<ParsedMessage>,
    val contentHidden: Boolean,
    val replyActionIndex: Int?,
    val markReadActionIndex: Int?,
    /** Conversation shortcut id attached by the source app, or null when it exposes none. */
    val shortcutId: String? = null,
    /** True when this notification was parsed from a `Notification.MessagingStyle`. */
    val fromMessagingStyle: Boolean = false,
)
