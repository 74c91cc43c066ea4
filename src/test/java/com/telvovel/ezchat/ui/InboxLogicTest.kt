/*
 * Tests InboxLogic as plain functions on hand-built ThreadUi lists, covering how build sorts,
 * hides, filters and searches threads and counts chips, plus toggleTarget and fromSms. The shared
 * list has five threads from three apps: n:3 is pinned, n:4 is archived, and sms:9 is a text
 * thread titled Mum. Each expected list of keys is read off that fixture.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.data.SmsPrefEntity
import com.telvovel.ezchat.sms.SmsThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InboxLogicTest {

    /**
     * The title defaults to the key and the snippet is "snippet " plus the key, so only the title
     * argument makes a thread searchable by a name.
     */
    private fun t(key: String, pkg: String, ts: Long, unread: Int = 0, pinned: Boolean = false, archived: Boolean = false, title: String = key) =
        ThreadUi(key, pkg, title, "snippet $key", null, ts, unread, pinned = pinned, archived = archived)

    private val all = listOf(
        t("n:1", "com.whatsapp", 100, unread = 2),
        t("n:2", "org.thoughtcrime.securesms", 300, unread = 1),
        t("n:3", "com.whatsapp", 50, pinned = true),
        t("n:4", "com.whatsapp", 400, archived = true),
        t("sms:9", "ezchat.sms", 200, unread = 4, title = "Mum"),
    )

    @Test
    fun pinnedComeFirstThenNewestAndHiddenOrOtherViewThreadsStayOut() {
        // n:2 is in the hidden set and archived n:4 stays out of the main view. Pinned n:3 leads,
        // then sms:9 at 200 and n:1 at 100.
        val (threads, _) = InboxLogic.build(all, null, "", false, setOf("n:2"), emptySet())
        assertEquals(listOf("n:3", "sms:9", "n:1"), threads.map { it.key })
        // With the archived view chosen, only n:4 is returned.
        assertEquals(listOf("n:4"), InboxLogic.build(all, null, "", true, emptySet(), emptySet()).first.map { it.key })
    }

    @Test
    fun chipsCountEveryAppBeforeTheFilterAndOrderAppsByTheirNewestThread() {
        // Chip numbers are unread totals, so All is 2 + 1 + 4 = 7. Apps are ordered by their
        // newest non-archived thread, Signal 300, Texts 200 and WhatsApp 100, and archived n:4 at
        // 400 does not lift WhatsApp.
        val (threads, chips) = InboxLogic.build(all, "com.whatsapp", "", false, emptySet(), emptySet())
        assertEquals(listOf("n:3", "n:1"), threads.map { it.key })
        assertEquals(
            listOf(AppChip(null, "All", 7), AppChip("org.thoughtcrime.securesms", "Signal", 1), AppChip("ezchat.sms", "Texts", 4), AppChip("com.whatsapp", "WhatsApp", 2)),
            chips,
        )
    }

    @Test
    fun searchMatchesTitlesAndSnippetsIgnoringCaseOrAMessageHit() {
        // " mUM " is trimmed and matched without case against the title Mum.
        val hits = InboxLogic.build(all, null, " mUM ", false, emptySet(), emptySet()).first
        assertEquals(listOf("sms:9"), hits.map { it.key })
        // "cake" matches no title or snippet, but n:1 is in the message-hit set, so it is kept.
        assertEquals(listOf("n:1"), InboxLogic.build(all, null, "cake", false, emptySet(), setOf("n:1")).first.map { it.key })
    }

    @Test
    fun aFlagActionSetsUnlessEverySelectedThreadHasItAndSmsThreadsTakeTheirPrefs() {
        // Two of the first three are unpinned, so the target is true (pin). With only n:3
        // selected, which is already pinned, the target is false.
        assertTrue(InboxLogic.toggleTarget(all.take(3)) { it.pinned })
        assertFalse(InboxLogic.toggleTarget(all.drop(2).take(1)) { it.pinned })
        val sms = InboxLogic.fromSms(SmsThread(9, listOf("1", "2"), "A, B", "hi", 5, 1), SmsPrefEntity(9, muted = true))
        assertEquals(listOf(true, true, false, true), listOf(sms.isSms, sms.isGroup, sms.pinned, sms.muted))
    }
}
