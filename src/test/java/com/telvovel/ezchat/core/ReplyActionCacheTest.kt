/*
 * Exercises ReplyActionCache: which post wins a key, how actions carry over between posts, and
 * what replyGone removes.
 */
package com.telvovel.ezchat.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ReplyActionCacheTest {

    private val cache = ReplyActionCache<String>()
    /**
     * Arguments are passed in Entry's order: reply, markRead, open, notification key, post time.
     */
    private fun entry(reply: String?, key: String, at: Long, markRead: String? = null, open: String? = null) =
        ReplyActionCache.Entry(reply, markRead, open, key, at)

    @Test
    fun anOlderPostLosesToALiveNewerOneButNotToADismissedOne() {
        cache.put("t", entry("new", "k2", 200))
        // Older by time, 100 against 200, while k2 is still live, so it is ignored.
        cache.put("t", entry("old", "k1", 100))
        assertEquals("new", cache.get("t")!!.reply)
        cache.onNotificationRemoved("k2")
        // Once k2 is removed, the same older post replaces it and counts as live again.
        cache.put("t", entry("old", "k1", 100))
        assertEquals("old", cache.get("t")!!.reply)
        assertFalse(cache.get("t")!!.notificationGone)
    }

    @Test
    fun actionsCarryForwardWithinOneNotificationOnlyWhileOpenAlwaysDoes() {
        cache.put("t", entry("r1", "k1", 100, markRead = "m1", open = "o1"))
        // The same notification key with null actions keeps r1, m1 and o1.
        cache.put("t", entry(null, "k1", 150))
        assertEquals(listOf("r1", "m1", "o1"), cache.get("t")!!.let { listOf(it.reply, it.markRead, it.open) })
        // A different notification key clears reply and mark-read but keeps the open action.
        cache.put("t", entry(null, "k2", 200))
        assertNull(cache.get("t")!!.reply)
        assertNull(cache.get("t")!!.markRead)
        assertEquals("o1", cache.get("t")!!.open)
    }

    @Test
    fun replyGoneDropsOnlyTheReplyAndNeverCreatesAnEntry() {
        cache.put("t", entry("r", "k", 1, markRead = "m"))
        cache.replyGone("t")
        // A missing key stays missing.
        cache.replyGone("absent")
        assertNull(cache.get("t")!!.reply)
        assertEquals("m", cache.get("t")!!.markRead)
        assertEquals(setOf("t"), cache.keys())
    }
}
