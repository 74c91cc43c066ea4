package com.telvovel.ezchat.sms

/** A text conversation thread. */
data class SmsThread(
    val id: Long,
    val addresses: List<String>,
    val name: String,
    val snippet: String,
    val dateMs: Long,
    val unread: Int,
)
