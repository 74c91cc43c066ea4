package com.telvovel.ezchat.core

// A single message extracted from a notification.
data class ParsedMessage(
    val sender: String?,   // null => from the recipient (you)
    val text: String,
    val timestamp: Long,
    val outgoing: Boolean, // true => sent by you (from the MessagingStyle user match)
    val kind: MessageKind = MessageKind.TEXT,
    val mediaMime: String? = null, // e.g. "image/jpeg", from the MessagingStyle message
    val mediaUri: String? = null,  // uri of the message's data, as given by the notification
)
