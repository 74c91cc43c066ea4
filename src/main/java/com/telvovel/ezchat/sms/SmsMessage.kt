package com.telvovel.ezchat.sms

import android.net.Uri

/**
 * A single message, mapped from either the SMS or MMS provider.
 */
data class SmsMessage(
    val id: Long,
    val isMms: Boolean,
    /** Phone number of the other party; may be null. */
    val address: String?,
    /** Body / caption. */
    val body: String,
    val dateMs: Long,
    /** True for messages we sent. */
    val outgoing: Boolean,
    val failed: Boolean = false,
    val pending: Boolean = false,
    /** URIs of image parts. */
    val imageUris: List<Uri> = emptyList(),
)
