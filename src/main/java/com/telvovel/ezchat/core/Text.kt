package com.telvovel.ezchat.core

import java.security.MessageDigest

/**
 * The shared text rules for telling a real chat message apart from the placeholder text the
 * messaging apps show in a notification body when the actual message is private.
 */
object Text {

    /**
     * Words that describe an attachment rather than carry one. When the body is nothing BUT one of
     * these, the row is an attachment with a placeholder caption, not a text message.
     */
    private val photoWords = Regex(
        "^(\\S+\\s)?(photo|image|picture|sent a photo|sent an image|sent you a photo)\\b.*",
        RegexOption.IGNORE_CASE,
    )
    private val videoWords = Regex(
        "^(\\S+\\s)?(video|sent a video|gif|sent a gif)\\b.*",
        RegexOption.IGNORE_CASE,
    )
    private val audioWords = Regex(
        "^(\\S+\\s)?(voice message|voice note|audio|sent a voice message|sent an audio)\\b.*",
        RegexOption.IGNORE_CASE,
    )
    private val stickerWords = Regex(
        "^(\\S+\\s)?(sticker|sent a sticker)\\b.*",
        RegexOption.IGNORE_CASE,
    )
    private val fileWords = Regex(
        "^(\\S+\\s)?(document|file|attachment|sent an attachment|sent a file)\\b.*",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Notification bodies that are not a message at all. The number is the group holding the
     * sender, or 0 when the body names none.
     */
    private val hiddenPatterns: List<Pair<Regex, Int>> = listOf(
        // Snap: the body is "new snap(s) from <sender>".
        Regex("^new snaps? from (.+?)!?$", RegexOption.IGNORE_CASE) to 1,
        Regex("^(.+?) sent you a snap!?$", RegexOption.IGNORE_CASE) to 1,
        // Chat: the sender is named in the body.
        Regex("^new chats? from (.+?)!?$", RegexOption.IGNORE_CASE) to 1,
        Regex("^(.+?) sent you a chat!?$", RegexOption.IGNORE_CASE) to 1,
        Regex("^new messages? from (.+)$", RegexOption.IGNORE_CASE) to 1,
        // Bare action, no sender in the body.
        Regex("^sent you an? (snap|chat|message)!?$", RegexOption.IGNORE_CASE) to 0,
        Regex("^(is )?(sent|sending) (a |you a )?snap!?$", RegexOption.IGNORE_CASE) to 0,
        // A bundle that hides several conversations, so there is no single sender to attach.
        Regex("^new messages?$", RegexOption.IGNORE_CASE) to 0,
        Regex("^\\d+ new messages?$", RegexOption.IGNORE_CASE) to 0,
        // Generic placeholders.
        Regex("^(contents?|message) hidden$", RegexOption.IGNORE_CASE) to 0,
        Regex("^sensitive notification content hidden$", RegexOption.IGNORE_CASE) to 0,
    )

    /** Matches an "X is typing" indicator. */
    private val typing = Regex("^(.+ )?(is typing|typing)(…|\\.\\.\\.)?$", RegexOption.IGNORE_CASE)

    /** The key for a chat: group and direct chats with the same title are kept apart. */
    fun conversationKey(title: String, isGroup: Boolean): String =
        (if (isGroup) "g:" else "c:") + title.trim().lowercase().replace(Regex("\\s+"), " ")

    /**
     * The hash is taken over the UTF-8 bytes, and each byte prints as two lowercase hex digits,
     * giving 64 characters.
     */
    fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The dedupe fingerprint for a parsed message. */
    fun fingerprint(pkg: String, convKey: String, m: ParsedMessage): String =
        sha256("$pkg|$convKey|${m.sender ?: ""}|${m.outgoing}|${m.timestamp}|${m.text}")

    /**
     * Work out what a message's text says about its attachment. Only meaningful for short rows,
     * where the body is the placeholder rather than a quoted document someone shared.
     */
    fun kindFromText(text: String): MessageKind {
        // The body is trimmed first, so surrounding whitespace neither counts toward the
        // 60-character limit nor blocks the anchored patterns.
        val t = text.trim()
        // A blank body is treated as plain text, never as an attachment.
        if (t.isEmpty()) return MessageKind.TEXT
        // A genuine message that merely quotes one of these words runs far longer than a short
        // caption, which is the case that must not be mistaken for an attachment.
        if (t.length > 60) return MessageKind.TEXT
        return when {
            // The first matching rule wins, so a body that fits several lists takes the earlier
            // kind. For example, "Photo attachment" is PHOTO, not FILE. Stickers have no emoji
            // shortcut.
            photoWords.matches(t) || t.startsWith("📷") -> MessageKind.PHOTO
            videoWords.matches(t) || t.startsWith("🎥") || t.startsWith("📹") -> MessageKind.VIDEO
            audioWords.matches(t) || t.startsWith("🎤") || t.startsWith("🎵") -> MessageKind.AUDIO
            stickerWords.matches(t) -> MessageKind.STICKER
            fileWords.matches(t) || t.startsWith("📄") || t.startsWith("📎") -> MessageKind.FILE
            else -> MessageKind.TEXT
        }
    }

    /** Work out the kind from a MIME type; null when there is none. */
    fun kindFromMime(mime: String?): MessageKind? = when {
        // Null is passed through so the caller can fall back to the text. Any other type, even an
        // empty one, counts as FILE.
        mime == null -> null
        mime.startsWith("image/") -> MessageKind.PHOTO
        mime.startsWith("video/") -> MessageKind.VIDEO
        mime.startsWith("audio/") -> MessageKind.AUDIO
        else -> MessageKind.FILE
    }

    /** What to show in place of an attachment's missing caption. */
    fun placeholder(kind: MessageKind): String = when (kind) {
        MessageKind.PHOTO -> "Photo"
        MessageKind.VIDEO -> "Video"
        MessageKind.AUDIO -> "Voice message"
        MessageKind.STICKER -> "Sticker"
        MessageKind.FILE -> "Attachment"
        MessageKind.HIDDEN -> "Content hidden by the app"
        // Plain text has no placeholder, so the caption is left empty.
        MessageKind.TEXT -> ""
    }

    /** The result of [hiddenContent]: the sender named in the body, if any. */
    data class Hidden(val sender: String?)

    /** Whether [text] is a notification that withheld the content; null when it is a real message. */
    fun hiddenContent(text: String): Hidden? {
        val t = text.trim()
        /**
         * The patterns are tried in list order and the first full match decides. "new messages
         * from X" is caught before the bare "new messages" bundle.
         */
        for ((re, senderGroup) in hiddenPatterns) {
            val m = re.matchEntire(t) ?: continue
            if (senderGroup > 0) {
                // The name is trimmed again because a lazy group can capture spaces. A name that
                // trims to blank becomes a null sender rather than an empty string.
                val name = m.groupValues[senderGroup].trim()
                return Hidden(name.ifBlank { null })
            }
            // A group index of 0 means the pattern names no sender.
            return Hidden(null)
        }
        return null
    }

    /** True when [text] is an "X is typing" indicator that should not be stored as a message. */
    fun isTypingIndicator(text: String): Boolean = typing.matches(text.trim())
}
