/*
 * Drives MainActivity's inbox against a fixed set of app notifications and one stored text. It
 * checks row order, badges, the app filter, search, selection actions with undo, the thread view's
 * reply path and the wide two-pane layout. Setup posts five notifications through TestPhone and
 * inserts an incoming SMS, giving four threads: Ann, Bob, Cy and 5550100. Results are read back
 * through dao, messages and the broadcasts recorded on the shadow application, where the reply and
 * mark-read PendingIntents made in setup land.
 */
package com.telvovel.ezchat.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.RemoteInput
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezchat.TestPhone
import com.telvovel.ezchat.TestPhone.app
import com.telvovel.ezchat.TestPhone.broadcast
import com.telvovel.ezchat.TestPhone.dao
import com.telvovel.ezchat.TestPhone.dm
import com.telvovel.ezchat.TestPhone.messages
import com.telvovel.ezchat.TestPhone.sbn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class InboxTest {

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * This is taken once per test instance, and every timestamp in the fixture is an offset from
     * it.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun fourChats() {
        TestPhone.install()
        TestPhone.holdSmsRole()
        app.prefs.setOnboardingDone(true)
        // These two broadcast PendingIntents stand in for the source app's reply and mark-read
        // actions. Only Ann's messages carry them, so Bob and Cy have none.
        val reply = broadcast("test.REPLY")
        val read = broadcast("test.READ")
        // Ann's two posts share the last argument 1 and Bob's share 2; thread() relies on each
        // title ending up as exactly one stored thread.
        TestPhone.post(
            sbn("com.whatsapp", dm("Ann", "Are we still on?", now - 120_000, reply, read), now - 120_000, 1),
            sbn("com.whatsapp", dm("Ann", "Reply when you can", now - 60_000, reply, read), now - 60_000, 1),
            sbn("org.thoughtcrime.securesms", dm("Bob", "I'll bring cake", now - 40_000), now - 40_000, 2),
            sbn("org.thoughtcrime.securesms", dm("Bob", "See you at 7", now - 30_000), now - 30_000, 2),
            sbn("org.telegram.messenger", dm("Cy", "old news", now - 7_200_000), now - 7_200_000, 3),
        )
        // The text is dated 90 s ago, so by time it falls between Ann (60 s) and Cy (2 h).
        app.sms.insertIncoming("5550100", "Text from Dee", now - 90_000)
    }

    private fun node(text: String) = compose.onNodeWithText(text)
    private fun shown(text: String) = compose.waitUntil(5_000) { exists(text) }
    private fun gone(text: String) = compose.waitUntil(5_000) { !exists(text) }
    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * This is the top edge in root coordinates, used to compare the vertical order of rows.
     */
    private fun SemanticsNodeInteraction.top() = fetchSemanticsNode().boundsInRoot.top
    /**
     * single throws unless exactly one stored thread has that title.
     */
    private fun thread(title: String) = dao { threads() }.single { it.title == title }
    private fun select(title: String) {
        node(title).performTouchInput { longClick() }
        // Waiting for Clear selection makes sure selection mode is on before an action button is
        // clicked.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Clear selection")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun inboxListsFiltersAndSearches() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("5550100")
            // Rows go newest first: Bob 30 s, Ann 60 s, 5550100 90 s, Cy 2 h. Comparing the tops
            // with their sorted copy checks the layout follows that order.
            val tops = listOf("Bob", "Ann", "5550100", "Cy").map { node(it).top() }
            assertEquals(tops.sorted(), tops)
            // Ann has two unread messages and Cy has one.
            node("Ann").assert(hasText("2")) // the unread badge
            node("Cy").assert(hasText("1"))
            compose.onAllNodesWithText("Signal").onFirst().performClick() // the chip, before the rows' labels
            gone("Ann")
            shown("Bob")
            // Tapping All clears the app filter.
            node("All").performClick()
            shown("Ann")
            compose.onNodeWithContentDescription("Search chats").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("cake")
            // Ann leaves at once, since neither her title nor her snippet contains "cake".
            gone("Ann")
            shown("Bob") // a moment after the title filter, the message hits bring Bob back
        }
    }

    @Test
    fun selectionPinsMutesArchivesMarksReadAndDeletesWithUndo() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("5550100")
            // Delete hides the row at once and offers Undo; undoing brings Bob back.
            select("Bob"); compose.onNodeWithContentDescription("Delete").performClick()
            gone("Bob")
            shown("Undo"); node("Undo").performClick()
            shown("Bob")

            select("Cy"); compose.onNodeWithContentDescription("Pin").performClick()
            // Pinning lifts Cy, the oldest thread, above Bob, the newest.
            compose.waitUntil(5_000) { node("Cy").top() < node("Bob").top() }
            select("Bob"); compose.onNodeWithContentDescription("Mute").performClick()
            // Pinning the SMS row is kept in a separate smsPref record keyed by the SMS thread id,
            // as the second await below checks.
            select("5550100"); compose.onNodeWithContentDescription("Pin").performClick()
            // Mark read on Ann also fires her test.READ intent, as the third await checks.
            select("Ann"); compose.onNodeWithContentDescription("Mark read").performClick()
            // A single await covers all three flags, so it passes only once every write has
            // landed.
            TestPhone.await("flags") { thread("Cy").pinned && thread("Bob").muted && thread("Ann").unread == 0 }
            TestPhone.await("sms pin") { dao { smsPref(app.sms.threadIdFor("5550100")) }?.pinned == true }
            TestPhone.await("source app's mark-read") { shadowOf(app).broadcastIntents.any { it.action == "test.READ" } }

            select("Cy"); compose.onNodeWithContentDescription("Archive").performClick()
            gone("Cy")
            compose.onNodeWithContentDescription("Archived chats").performClick()
            // The archived view shows an Archived label next to its threads.
            shown("Cy"); node("Archived").assertExists()
            select("Cy"); compose.onNodeWithContentDescription("Unarchive").performClick()
            TestPhone.await("unarchived") { !thread("Cy").archived }
            compose.onNodeWithContentDescription("Close archived").performClick()
            // Closing the archived view removes that label, and Cy, now unarchived, is back in the
            // main list.
            gone("Archived")
            shown("Cy")

            select("Bob"); compose.onNodeWithContentDescription("Delete").performClick()
            gone("Bob")
            // The deletion is delayed, so the test waits 5.1 seconds on both the wall clock and
            // the paused main looper before it checks the store.
            Thread.sleep(5_100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_100))
            TestPhone.await("deleted") { dao { threads() }.none { it.title == "Bob" } }
        }
    }

    @Test
    fun aThreadShowsItsMessagesAndRepliesThroughTheCachedAction() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Ann")
            node("Ann").performClick()
            shown("Are we still on?")
            // Opening the thread marks Ann as read.
            TestPhone.await("read") { thread("Ann").unread == 0 }
            compose.onNode(hasSetTextAction()).performTextInput("On my way")
            compose.onNodeWithContentDescription("Send").performClick()
            // The reply is stored as an outgoing message in Ann's thread.
            TestPhone.await("reply sent") { messages(thread("Ann").id).any { it.outgoing && it.text == "On my way" } }
            val sent = shadowOf(app).broadcastIntents.last { it.action == "test.REPLY" }
            // The reply broadcast carries the text as RemoteInput results under the key "text".
            assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("text").toString())

            // This cancels the reply PendingIntent that broadcast builds for the same action, so
            // the next send has no working reply action.
            broadcast("test.REPLY").cancel()
            compose.onNode(hasSetTextAction()).performTextInput("Still there?")
            compose.onNodeWithContentDescription("Send").performClick()
            shown("The reply button is gone. Open in WhatsApp to reply.")
            compose.onNodeWithContentDescription("Open in WhatsApp").performClick()
            // Opening the source app is seen as a broadcast with action test.OPEN.Ann.
            TestPhone.await("opened in the app") { shadowOf(app).broadcastIntents.any { it.action == "test.OPEN.Ann" } }
            compose.onNodeWithContentDescription("Back").performClick()
            // Back returns to the list, where Cy is showing.
            shown("Cy")
        }
    }

    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun wideScreensShowTheListBesideTheThread() {
        // At 900 dp wide, a placeholder shows until a thread is picked. After opening Bob, Ann's
        // row is still on screen and there is no Back button.
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Bob")
            node("Pick a conversation").assertExists()
            node("Bob").performClick()
            shown("I'll bring cake")
            node("Ann").assertExists()
            assertNull(compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().firstOrNull())
        }
    }
}
