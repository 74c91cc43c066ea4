package com.telvovel.ezchat.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.telvovel.ezchat.core.MessageKind

/**
 * The defaults describe a plain text message without a preview. Failed and pending only matter
 * when outgoing is true.
 */
data class MessageUi(
    val id: String,
    val sender: String?,
    val text: String,
    val timestamp: Long,
    val outgoing: Boolean,
    val kind: MessageKind = MessageKind.TEXT,
    val preview: ImageBitmap? = null,
    // Number of images collapsed into this bubble.
    val imageCount: Int = 0,
    // Outgoing-only: sending this message failed.
    val failed: Boolean = false,
    // Outgoing-only: sent from this device but not yet confirmed.
    val pending: Boolean = false
)
