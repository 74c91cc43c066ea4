/*
 * Builds a notification thread's detail. Stored messages become MessageUi on the IO dispatcher,
 * with previews decoded once per file and reused from previewCache. The reply-cache entry for the
 * key picks the reply mode and tells whether the notification is gone.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.core.MessageKind
import com.telvovel.ezchat.data.MessageEntity
import com.telvovel.ezchat.data.ThreadEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatViewModel.threadDetail(
    msgs: List<MessageEntity>,
    entity: ThreadEntity?,
    key: String,
): ThreadDetail? {
    if (entity == null) return null
    val entry = ez.replyCache.get(key)
    val uis = withContext(Dispatchers.IO) {
        // Unknown kind names fall back to TEXT.
        msgs.map { m ->
            MessageUi(
                id = m.id.toString(),
                sender = m.sender,
                text = m.text,
                timestamp = m.ts,
                outgoing = m.outgoing,
                kind = runCatching { MessageKind.valueOf(m.kind) }.getOrDefault(MessageKind.TEXT),
                preview = m.previewFile?.let { file -> previewCache.getOrPut(file) { decodePreview(file) } },
            )
        }
    }
    return ThreadDetail(InboxLogic.fromEntity(entity), uis,
        if (entry?.reply != null) ReplyMode.NOTIFICATION_REPLY else ReplyMode.OPEN_IN_APP,
        entry?.notificationGone == true)
}
