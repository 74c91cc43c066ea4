package com.telvovel.ezchat.data

import androidx.room.withTransaction
import com.telvovel.ezchat.core.MessageKind
import com.telvovel.ezchat.core.ParsedNotification
import com.telvovel.ezchat.core.Retention
import com.telvovel.ezchat.core.Text

/**
 * Single ingestion + persistence path for parsed notifications, threads and their messages.
 */
class ChatRepository(
    val db: ChatDatabase,
    private val previewWriter: (String, ByteArray) -> Unit = { _, _ -> },
    private val previewDeleter: (Collection<String>) -> Unit = {},
) {
    val dao: ChatDao = db.dao()

    data class IngestResult(val threadId: Long, val added: Int)

    /**
     * @param previews preview bytes keyed by message index; each one is handed to the preview
     *  writer and referenced by file name on MessageEntity.
     */
    suspend fun ingest(
        p: ParsedNotification,
        previews: Map<Int, ByteArray> = emptyMap(),
        /**
         * When false, newly added incoming messages still land in the thread but don't bump
         * the unread counter.
         */
        countUnread: Boolean = true,
    ): IngestResult {
        return db.withTransaction {
            val existing = dao.findThread(p.appPackage, p.conversationKey)
            // A new thread starts with lastTs 0 and an empty snippet; the update after the loop
            // fills these from stored messages.
            val threadId = existing?.id ?: dao.insertThread(
                ThreadEntity(
                    appPackage = p.appPackage,
                    convKey = p.conversationKey,
                    title = p.title,
                    isGroup = p.isGroup,
                    lastTs = 0L,
                    lastSnippet = "",
                    lastSender = null,
                    contentHidden = p.contentHidden,
                )
            )
            var added = 0
            var unreadAdded = 0
            // Insert in chronological order.
            for ((i, m) in p.messages.withIndex().sortedBy { it.value.timestamp }) {
                val fp = Text.fingerprint(p.appPackage, p.conversationKey, m)
                // A fingerprint already stored means an earlier notification delivered this
                // message, so reposted notifications add nothing.
                if (dao.countFingerprint(fp) > 0) continue
                // Incoming MessagingStyle messages skip this check. Anything else is dropped
                // when the thread already has a message with the same sender/text/direction
                // within NEAR_DUP_MS of it.
                if ((m.outgoing || !p.fromMessagingStyle) &&
                    dao.countSimilar(
                        threadId,
                        m.text,
                        m.outgoing,
                        m.sender,
                        m.outgoing,
                        m.timestamp - NEAR_DUP_MS,
                        m.timestamp + NEAR_DUP_MS,
                    ) > 0
                ) continue
                var previewName: String? = null
                previews[i]?.let { bytes ->
                    val name = fp.take(24) + ".bin"
                    // A failed preview write is swallowed; the message is still stored, just
                    // without a preview file reference.
                    runCatching { previewWriter(name, bytes) }.onSuccess { previewName = name }
                }
                val id = dao.insertMessage(
                    MessageEntity(
                        threadId = threadId, sender = m.sender, text = m.text,
                        ts = m.timestamp, outgoing = m.outgoing,
                        kind = m.kind.name, mediaMime = m.mediaMime,
                        previewFile = previewName,
                        fingerprint = fp
                    )
                )
                // Only rows reported with a positive id count toward added and unread.
                if (id > 0) {
                    added++
                    if (!m.outgoing) unreadAdded++
                }
            }

            // The thread was either found or inserted earlier in this transaction, so it is
            // present here.
            val t = dao.thread(threadId)!!
            // The last message is read back from the table, so an empty thread keeps its cached
            // fields through the fallbacks below.
            val last = dao.lastMessage(threadId)
            dao.updateThread(
                t.copy(
                    title = p.title.ifBlank { t.title },
                    isGroup = p.isGroup || t.isGroup,
                    lastTs = last?.ts ?: t.lastTs,
                    lastSnippet = last?.let { snippet(it) } ?: t.lastSnippet,
                    lastSender = last?.let { if (it.outgoing) "You" else it.sender }
                        ?: t.lastSender,
                    unread = t.unread + if (countUnread) unreadAdded else 0,
                    // A new message resurfaces a thread — unless it is muted, in which case
                    // it stays collapsed and silent.
                    archived = if (unreadAdded > 0 && !t.muted) false else t.archived,
                    contentHidden = p.contentHidden,
                )
            )
            // added counts outgoing messages as well as incoming ones.
            IngestResult(threadId, added)
        }
    }

    /** Stores a locally sent message; returns its row id, or -1 when the thread doesn't exist. */
    suspend fun addOutgoing(threadId: Long, text: String, now: Long): Long {
        return db.withTransaction {
            val t = dao.thread(threadId) ?: return@withTransaction -1L
            // Including now in the hash gives identical texts sent at different times distinct
            // fingerprints.
            val fp = Text.sha256("local|$threadId|$now|$text")
            val id = dao.insertMessage(
                MessageEntity(
                    threadId = threadId, sender = null, text = text, ts = now,
                    outgoing = true, kind = "TEXT", fingerprint = fp
                )
            )
            // Sending a reply clears the thread's unread count.
            dao.updateThread(t.copy(lastTs = now, lastSnippet = text, lastSender = "You", unread = 0))
            id
        }
    }

    /** Delete messages past [days]; keep-forever deletes nothing. Returns deleted count. */
    suspend fun applyRetention(days: Int, now: Long): Int {
        // A null cutoff means keep forever; this returns before any transaction is opened.
        val cutoff = Retention.cutoff(now, days) ?: return 0
        return db.withTransaction {
            // Preview names are collected before their rows are deleted, since nothing references
            // them afterwards.
            val previewFiles = dao.previewFilesOlderThan(cutoff)
            val deleted = dao.deleteMessagesOlderThan(cutoff)
            dao.deleteEmptyThreads()
            // Reconcile cached last-message fields after deletion.
            dao.threads().forEach { t ->
                val last = dao.lastMessage(t.id)
                // Threads whose newest message is unchanged are not rewritten.
                if (last != null && last.ts != t.lastTs) {
                    dao.updateThread(
                        t.copy(
                            lastTs = last.ts,
                            lastSnippet = snippet(last),
                            lastSender = if (last.outgoing) "You" else last.sender
                        )
                    )
                }
            }
            // Files are removed only after the row deletions and thread updates.
            if (previewFiles.isNotEmpty()) previewDeleter(previewFiles)
            deleted
        }
    }

    suspend fun deleteThreads(ids: List<Long>) {
        if (ids.isEmpty()) return
        // Collected before deleting, for the same reason as in applyRetention.
        val previewFiles = dao.previewFilesFor(ids)
        dao.deleteThreads(ids)
        if (previewFiles.isNotEmpty()) previewDeleter(previewFiles)
    }

    /**
     * Deletes all threads, SMS preferences and seen-app records in one transaction.
     */
    suspend fun deleteAll() {
        db.withTransaction {
            dao.deleteAllThreads()
            dao.deleteAllSmsPrefs()
            dao.deleteAllSeenApps()
        }
    }

    companion object {
        /** Window used only when a weaker and a richer source describe an identical delivery. */
        const val NEAR_DUP_MS: Long = 120_000L

        fun snippet(m: MessageEntity): String {
            // An unknown kind string falls back to TEXT instead of throwing.
            val kind = runCatching { MessageKind.valueOf(m.kind) }.getOrDefault(MessageKind.TEXT)
            return when (kind) {
                MessageKind.TEXT, MessageKind.HIDDEN -> m.text
                else -> m.text.ifBlank { Text.placeholder(kind) }
            }
        }
    }
}
