/*
 * Feeds notifications built with NotificationCompat to NotificationParser. It checks the title,
 * the message list with its outgoing flags and kinds, the conversation key, the cases that parse
 * to null, and which action indexes findActions picks.
 */
package com.telvovel.ezchat.core

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.telvovel.ezchat.TestPhone.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationParserTest {

    private fun builder() = NotificationCompat.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info)
    /**
     * The user's own Person carries key "me", and key matching decides which messages are
     * outgoing.
     */
    private val me = Person.Builder().setName("Me").setKey("me").build()
    private fun person(name: String, key: String? = null) = Person.Builder().setName(name).setKey(key).build()

    @Test
    fun aDirectChatWithoutTitleIsNamedAfterItsLastIncomingSender() {
        // The middle message is a typing indicator and is expected to be dropped, leaving two
        // messages.
        val n = builder().setStyle(
            NotificationCompat.MessagingStyle(me)
                .addMessage("hi", 10, person("Ann", "a"))
                .addMessage("Ann is typing…", 11, person("Ann", "a"))
                .addMessage("yo", 12, person("Me", "other")),
        ).build()
        val p = NotificationParser.parse("com.whatsapp", n, 99)!!
        // A keyed user only matches its own key, so another "Me" is incoming.
        assertEquals("Me", p.title)
        assertEquals(listOf("hi" to false, "yo" to false), p.messages.map { it.text to it.outgoing })
        // The key comes from the title, lowercased and prefixed with c: for a direct chat.
        assertEquals("c:me", p.conversationKey)
    }

    @Test
    fun textLinesBecomeMessagesAndAnAppNameTitleGivesWayToTheHiddenSender() {
        val lines = builder().setContentTitle("WhatsApp")
            .setStyle(NotificationCompat.InboxStyle().addLine("hello").addLine("New message from Ann")).build()
        // The title equals the app's own name, so the name found in the hidden-content line is
        // expected to replace it.
        val p = NotificationParser.parse("com.whatsapp", lines, 50)!!
        assertEquals("Ann", p.title)
        assertEquals(listOf(MessageKind.TEXT, MessageKind.HIDDEN), p.messages.map { it.kind })
        // The sender from the hidden line is applied to both messages, not only to the hidden one.
        assertEquals(listOf("Ann", "Ann"), p.messages.map { it.sender })
        assertEquals(true, p.contentHidden)
    }

    @Test
    fun summariesAndOngoingNotificationsAreSkipped() {
        // A group summary, an ongoing notification, and one with a title but no text each parse to
        // null.
        assertNull(NotificationParser.parse("com.whatsapp", builder().setContentText("x").setGroupSummary(true).setGroup("g").build(), 1))
        assertNull(NotificationParser.parse("com.whatsapp", builder().setContentText("x").setOngoing(true).build(), 1))
        assertNull(NotificationParser.parse("com.whatsapp", builder().setContentTitle("only a title").build(), 1))
    }

    @Test
    fun aSemanticReplyBeatsAnEarlierFreeFormActionAndMarkReadIsFoundByTitle() {
        val pi = PendingIntent.getBroadcast(app, 0, Intent("x"), PendingIntent.FLAG_MUTABLE)
        fun action(title: String, semantic: Int, input: Boolean) = NotificationCompat.Action.Builder(0, title, pi)
            .setSemanticAction(semantic)
            .apply { if (input) addRemoteInput(RemoteInput.Builder("k").build()) }.build()
        // Index 0 has free-form input but no reply semantic, 1 has neither and is matched only by
        // its title, and 2 is the semantic reply, so ActionIdx(2, 1) is expected.
        val n: Notification = builder().setContentText("x")
            .addAction(action("Quick", NotificationCompat.Action.SEMANTIC_ACTION_NONE, true))
            .addAction(action("Mark as read", NotificationCompat.Action.SEMANTIC_ACTION_NONE, false))
            .addAction(action("Reply", NotificationCompat.Action.SEMANTIC_ACTION_REPLY, true))
            .build()
        assertEquals(NotificationParser.ActionIdx(2, 1), NotificationParser.findActions(n))
    }
}
