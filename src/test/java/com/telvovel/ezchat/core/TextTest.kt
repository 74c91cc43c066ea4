/*
 * Checks the Text helpers one input at a time: hidden-content detection, typing indicators,
 * message kinds from captions and MIME types, and conversation keys.
 */
package com.telvovel.ezchat.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextTest {

    @Test
    fun hiddenContentNamesTheSenderOnlyWhenTheBodyDoes() {
        assertEquals(Text.Hidden("Ann"), Text.hiddenContent("New message from Ann"))
        // Leading spaces are ignored when the sender is read.
        assertEquals(Text.Hidden("Bo"), Text.hiddenContent("  Bo sent you a Snap!"))
        // Hidden(null) marks a placeholder body that names no sender; plain null, in the last
        // case, means ordinary text.
        assertEquals(Text.Hidden(null), Text.hiddenContent("3 new messages"))
        assertEquals(Text.Hidden(null), Text.hiddenContent("Contents hidden"))
        assertNull(Text.hiddenContent("See you at the new messages board"))
    }

    @Test
    fun typingIndicatorsAreNotMessages() {
        assertTrue(Text.isTypingIndicator("Ann is typing…"))
        assertTrue(Text.isTypingIndicator("typing..."))
        assertFalse(Text.isTypingIndicator("I was typing a long reply"))
    }

    @Test
    fun shortCaptionsNameTheirAttachmentAndTheFirstRuleWins() {
        assertEquals(MessageKind.PHOTO, Text.kindFromText("Photo attachment"))
        assertEquals(MessageKind.AUDIO, Text.kindFromText("🎤 0:12"))
        assertEquals(MessageKind.FILE, Text.kindFromText("Ann sent a file"))
        // Starts like a photo caption, but at 66 characters it is treated as text.
        assertEquals(MessageKind.TEXT, Text.kindFromText("Photo " + "x".repeat(60)))
        assertEquals(MessageKind.TEXT, Text.kindFromText("   "))
        // An empty MIME type still counts as a file; only null gives no kind.
        assertEquals(MessageKind.FILE, Text.kindFromMime(""))
        assertNull(Text.kindFromMime(null))
    }

    @Test
    fun groupAndDirectChatsWithOneTitleStayApart() {
        // Surrounding and repeated spaces collapse to one and letters are lowercased.
        assertEquals("c:ann lee", Text.conversationKey("  Ann   Lee ", false))
        assertEquals("g:ann lee", Text.conversationKey("Ann Lee", true))
    }
}
