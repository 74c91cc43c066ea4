/*
 * Runs ChatRepository on a fresh install for each test and reads the results back through the DAO.
 * It checks duplicate suppression on ingest, unarchiving on new messages, unread counting and
 * retention pruning.
 */
package com.telvovel.ezchat.data

import com.telvovel.ezchat.TestPhone
import com.telvovel.ezchat.TestPhone.app
import com.telvovel.ezchat.TestPhone.dao
import com.telvovel.ezchat.TestPhone.messages
import com.telvovel.ezchat.core.ParsedMessage
import com.telvovel.ezchat.core.ParsedNotification
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {

    private val day = 86_400_000L

    @Before fun phone() = TestPhone.install()

    /**
     * A direct-chat notification titled Ann, keyed c:ann unless another key is given.
     */
    private fun note(vararg m: ParsedMessage, style: Boolean = false, key: String = "c:ann") =
        ParsedNotification("com.whatsapp", key, "Ann", false, m.toList(), false, null, null, fromMessagingStyle = style)

    private fun msg(text: String, at: Long, sender: String? = "Ann", out: Boolean = false) = ParsedMessage(sender, text, at, out)

    @Test
    fun aWeakerSourceRepeatingAMessageNearbyAddsNothingButMessagingStyleDoes() = runBlocking {
        val repo = app.repo
        val id = repo.ingest(note(msg("hi", 1_000))).threadId
        // The same text 59,000 ms later from a source that is not MessagingStyle counts as a
        // repeat.
        assertEquals(0, repo.ingest(note(msg("hi", 60_000))).added)
        // At 199,000 ms after the first, the same text is stored again.
        assertEquals(1, repo.ingest(note(msg("hi", 200_000))).added)
        // From MessagingStyle, the same text close to the earlier ones is still stored.
        assertEquals(1, repo.ingest(note(msg("hi", 60_001), style = true)).added)
        assertEquals(3, messages(id).size)
        // Each of the three stored messages counted as unread.
        assertEquals(3, dao { thread(id) }!!.unread)
    }

    @Test
    fun newMessagesResurfaceAnArchivedThreadUnlessItIsMuted() = runBlocking {
        val repo = app.repo
        val id = repo.ingest(note(msg("a", 1))).threadId
        dao { setArchived(listOf(id), true) }
        repo.ingest(note(msg("b", 2)))
        assertFalse(dao { thread(id) }!!.archived)
        dao { setArchived(listOf(id), true); setMuted(listOf(id), true) }
        repo.ingest(note(msg("c", 3)))
        // The thread is muted, so a new message leaves it archived.
        assertTrue(dao { thread(id) }!!.archived)
        repo.ingest(note(msg("d", 4)), countUnread = false)
        // a, b and c were counted; d was ingested with countUnread false.
        assertEquals(3, dao { thread(id) }!!.unread)
    }

    @Test
    fun retentionDeletesOldMessagesTheirPreviewsAndEmptiedThreads() = runBlocking {
        val now = 100 * day
        val repo = app.repo
        // The map supplies preview bytes for message index 0, which gives that message a preview
        // file.
        val old = repo.ingest(note(msg("old photo", now - 10 * day), key = "c:old"), mapOf(0 to byteArrayOf(1, 2))).threadId
        val mixed = repo.ingest(note(msg("older", now - 9 * day), msg("fresh", now - day), key = "c:mixed")).threadId
        val preview = messages(old).single().previewFile!!
        // Zero days means keep forever, so nothing is deleted.
        assertEquals(0, repo.applyRetention(0, now))
        // Two messages are older than 7 days, old photo at 10 days and older at 9; the thread left
        // empty goes too, with its preview.
        assertEquals(2, repo.applyRetention(7, now))
        assertNull(dao { thread(old) })
        assertNull(KeyStoreCrypto.readPreview(app, preview))
        assertEquals(listOf("fresh"), messages(mixed).map { it.text })
        // lastTs matches the time of the message that survived.
        assertEquals(now - day, dao { thread(mixed) }!!.lastTs)
    }
}
