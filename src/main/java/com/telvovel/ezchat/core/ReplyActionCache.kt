package com.telvovel.ezchat.core

/**
 * Per-thread cache of a notification's actions, keyed by thread key.
 *
 * [put] does two things a naive overwrite does not:
 *
 *  1. **Ordering** — an entry whose [Entry.postedAt] is older than the stored,
 *     still-live one is dropped, so a stale re-post cannot win just by arriving last.
 *  2. **Action carry-forward** — an arriving entry that carries no reply or
 *     mark-read action inherits them from the cached entry for the SAME
 *     notification, instead of wiping them out.
 *
 * A genuinely new notification (different key) does not inherit the old
 * notification's reply or mark-read actions.
 */
class ReplyActionCache<H> {

    data class Entry<H>(
        val reply: H?,
        val markRead: H?,
        /** Fallback fire intent for replying without an inline-reply action. */
        val open: H?,
        /** sbn.key — lets an arriving actionless entry reuse the right actions. */
        val notificationKey: String,
        /** sbn.postTime of the notification these actions belong to. */
        val postedAt: Long,
        /** True once the notification under this key has been dismissed. */
        val notificationGone: Boolean = false,
    )

    private val map = LinkedHashMap<String, Entry<H>>()

    /**
     * One lock covers the read, compare and write, so two concurrent puts cannot both pass the age
     * check against the same old entry.
     */
    @Synchronized
    fun put(threadKey: String, entry: Entry<H>) {
        /**
         * Equal postedAt counts as not older, so the arriving entry replaces the stored one.
         */
        val existing = map[threadKey]
        // An older entry must not overwrite a newer one that is still alive.
        // A dismissed notification's entry is never protected.
        if (existing != null &&
            existing.postedAt > entry.postedAt &&
            !existing.notificationGone
        ) return
        /**
         * True only when existing is non-null, which is what the !! below relies on.
         */
        val sameNotification =
            existing != null && existing.notificationKey == entry.notificationKey
        /**
         * The arriving entry's notificationGone is kept as given, so a re-post with the default
         * false makes the entry protected again.
         */
        map[threadKey] = entry.copy(
            reply = entry.reply ?: if (sameNotification) existing!!.reply else null,
            markRead = entry.markRead ?: if (sameNotification) existing!!.markRead else null,
            // The open intent is carried forward from any previous entry of the thread.
            open = entry.open ?: existing?.open,
        )
    }

    @Synchronized
    fun get(threadKey: String): Entry<H>? = map[threadKey]

    /** Whether the thread can currently be replied to (entry present with a reply action). */
    @Synchronized
    fun canReply(threadKey: String): Boolean = map[threadKey]?.reply != null

    /**
     * Mark every entry belonging to a dismissed notification gone. The entry is
     * kept rather than dropped, but [put] no longer protects it from older entries.
     */
    @Synchronized
    fun onNotificationRemoved(notificationKey: String) {
        // Entries are copied to a list first so the loop reads a snapshot while values are written
        // back.
        map.entries
            .toList()
            .filter { it.value.notificationKey == notificationKey }
            .forEach { map[it.key] = it.value.copy(notificationGone = true) }
    }

    /**
     * Drop only the cached inline-reply action of a thread; the other actions
     * and the notification key stay as they are.
     */
    @Synchronized
    fun replyGone(threadKey: String) {
        // If the thread is absent, nothing happens and no entry is created.
        map[threadKey]?.let { map[threadKey] = it.copy(reply = null) }
    }

    /** Drop a single cached thread. */
    @Synchronized
    fun remove(threadKey: String) {
        map.remove(threadKey)
    }

    /** Clear every cached thread. */
    @Synchronized
    fun clear() = map.clear()

    @Synchronized
    fun keys(): Set<String> = map.keys.toSet()
}
