package com.telvovel.ezchat.core

import android.app.Notification
import androidx.core.app.NotificationCompat

/**
 * Turns an Android Notification into a [ParsedNotification] — pure logic over the
 * Notification + its extras (no Context, no I/O).
 *
 * Handles the notification shapes chat apps use:
 *  - DM: MessagingStyle, `EXTRA_CONVERSATION_TITLE` = chat name; user tag = you.
 *  - Group: MessagingStyle, `EXTRA_CONVERSATION_TITLE` = group name; per-message `Person`.
 *  - Intermediate: no MessagingStyle; `EXTRA_BIG_TEXT`/`EXTRA_TEXT` is the single latest
 *    message, otherwise each line in `EXTRA_TEXT_LINES` is a message.
 */
object NotificationParser {

    /**
     * The whole trimmed title must match, e.g. "Mark as read" or "mark read".
     */
    private val markReadTitle = Regex("^mark( as)? read$", RegexOption.IGNORE_CASE)

    /**
     * @param pkg        source package name
     * @param n          the Notification object
     * @param postTime   sbn.postTime fallback for sort order
     */
    fun parse(pkg: String, n: Notification, postTime: Long): ParsedNotification? {
        // Skip background / status / ongoing notifications and group-summary rollups
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) return null
        if (n.flags and Notification.FLAG_FOREGROUND_SERVICE != 0) return null

        val extras = n.extras ?: return null
        val idx = findActions(n)
        val shortcutId = runCatching { n.shortcutId }.getOrNull()?.takeIf { it.isNotBlank() }
        val style = runCatching {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        }.getOrNull()

        if (style != null && style.messages.isNotEmpty()) {
            val userName = style.user.name?.toString()
            val userKey = style.user.key
            val isGroup = style.isGroupConversation
            val messages = style.messages.mapNotNull { m ->
                val person = m.person
                // no person, or the user's own key/name, means the message was sent by you
                val fromYou = when {
                    person == null -> true
                    // When the user has a key, only a matching person key counts as you. A person
                    // with no key never matches then, even if the name is the same.
                    userKey != null -> person.key == userKey
                    // Names are compared only when neither side has a key. A keyed person with no
                    // user key falls to false, so the message counts as incoming.
                    person.key == null && userName != null -> person.name?.toString() == userName
                    else -> false
                }
                val rawText = m.text?.toString()?.trim().orEmpty()
                val mime = Text.kindFromMime(m.dataMimeType)
                // a pure typing indicator with no media is noise — skip it
                if (rawText.isEmpty() && mime == null) return@mapNotNull null
                if (Text.isTypingIndicator(rawText) && mime == null) return@mapNotNull null

                // Hidden-content detection runs only on non-media messages, and a media MIME kind
                // always takes precedence.
                val parsed = if (mime == null) Text.hiddenContent(rawText) else null
                val kind = mime ?: (if (parsed != null) MessageKind.HIDDEN else Text.kindFromText(rawText))
                val text = if (rawText.isEmpty()) Text.placeholder(kind) else rawText

                // Own messages get a null sender. Others use the person's name, then the sender
                // found in hidden content.
                val sender = if (fromYou) null else (person?.name?.toString() ?: parsed?.sender)
                ParsedMessage(
                    sender = sender,
                    text = text,
                    timestamp = if (m.timestamp > 0) m.timestamp else postTime,
                    outgoing = fromYou,
                    kind = kind,
                    mediaMime = m.dataMimeType,
                    mediaUri = m.dataUri?.toString(),
                )
            }
            // Every message was a typing indicator or empty, so nothing is shown.
            if (messages.isEmpty()) return null

            // If there is no conversation title, a DM is named after its last incoming sender.
            // Groups skip that step and fall through to EXTRA_TITLE and then the app label.
            val title = (style.conversationTitle?.toString()
                ?: (if (!isGroup) messages.lastOrNull { !it.outgoing }?.sender else null)
                ?: extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString()
                ?: KnownApps.label(pkg)).trim()
            val key = Text.conversationKey(title, isGroup)
            val hasHidden = messages.any { it.kind == MessageKind.HIDDEN }
            return ParsedNotification(pkg, key, title, isGroup, messages, hasHidden, idx.reply, idx.markRead, shortcutId, true)
        }

        // intermediate style: single latest message (or the textLines)
        val title = (extras.getCharSequence(NotificationCompat.EXTRA_CONVERSATION_TITLE)
            ?: extras.getCharSequence(NotificationCompat.EXTRA_TITLE_BIG)
            ?: extras.getCharSequence(NotificationCompat.EXTRA_TITLE))
            ?.toString()?.trim()
        val big = extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT)?.toString()?.trim()
            ?: extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()?.trim()
        val lines = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)
            ?.map { it.toString().trim() }?.filter { it.isNotEmpty() }
        val hasPicture = extras.containsKey(NotificationCompat.EXTRA_PICTURE)

        // prefer the single latest EXTRA_TEXT over the textLines array
        val sources = when {
            !big.isNullOrEmpty() -> listOf(big)
            !lines.isNullOrEmpty() -> lines
            // A picture with no text yields one empty source, which becomes a single PHOTO message
            // with placeholder text.
            hasPicture -> listOf("")
            else -> return null
        }
        // Every message from this path shares one timestamp, so textLines keep their array order
        // only.
        val ts = if (n.`when` > 0) n.`when` else postTime
        var groupSender: String? = null
        val messages = sources.mapNotNull { raw ->
            if (Text.isTypingIndicator(raw)) return@mapNotNull null
            val hidden = Text.hiddenContent(raw)
            // With several lines, the last one that carries a hidden sender wins.
            if (hidden?.sender != null) groupSender = hidden.sender
            val kind = when {
                hidden != null -> MessageKind.HIDDEN
                raw.isEmpty() && hasPicture -> MessageKind.PHOTO
                else -> Text.kindFromText(raw)
            }
            ParsedMessage(
                sender = hidden?.sender ?: title,
                text = if (raw.isEmpty()) Text.placeholder(kind) else raw,
                timestamp = ts,
                outgoing = false,
                kind = kind,
            )
        }
        if (messages.isEmpty()) return null
        val appName = KnownApps.label(pkg)
        // a title that is just the app's name gives way to a sender found in the text
        val display = title?.takeIf {
            // A title equal to the app name is kept only if no sender was found in hidden content.
            // A blank title always falls back to that sender, then to the app label.
            it.isNotBlank() && (groupSender == null || !it.equals(appName, ignoreCase = true))
        } ?: groupSender ?: appName

        // Backfill a blank message sender with `display`, and never attribute
        // someone's message to the app itself (e.g. "WhatsApp")
        val fixed = messages.map { m ->
            if (m.sender.isNullOrBlank() || m.sender.equals(appName, ignoreCase = true)) {
                m.copy(sender = display)
            } else m
        }
        val key = Text.conversationKey(display, false)
        val hasHidden = fixed.any { it.kind == MessageKind.HIDDEN }
        return ParsedNotification(pkg, key, display, false, fixed, hasHidden, idx.reply, idx.markRead, shortcutId)
    }

    data class ActionIdx(val reply: Int?, val markRead: Int?)

    fun findActions(n: Notification): ActionIdx {
        var reply: Int? = null
        var markRead: Int? = null
        var firstFreeFormReply: Int? = null
        for (i in 0 until NotificationCompat.getActionCount(n)) {
            // Null actions are skipped but still use up an index, so stored indices always match
            // positions in the notification's own action list.
            val a = NotificationCompat.getAction(n, i) ?: continue
            val hasFreeTextInput = a.remoteInputs?.any { it.allowFreeFormInput } == true
            if (hasFreeTextInput) {
                if (a.semanticAction == NotificationCompat.Action.SEMANTIC_ACTION_REPLY && reply == null) reply = i
                if (firstFreeFormReply == null) firstFreeFormReply = i
            }
            if (markRead == null && (a.semanticAction == NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ ||
                    markReadTitle.matches(a.title?.toString()?.trim().orEmpty()))
            ) {
                markRead = i
            }
        }
        /**
         * A free-form action marked SEMANTIC_ACTION_REPLY wins. Otherwise the first action that
         * takes free text is used, whatever its semantic.
         */
        return ActionIdx(reply ?: firstFreeFormReply, markRead)
    }
}
