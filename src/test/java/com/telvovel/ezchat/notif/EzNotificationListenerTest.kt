/*
 * Drives EzNotificationListener directly with StatusBarNotifications and waits for its background
 * work with TestPhone.await. It then checks the stored threads and messages, the reply cache, the
 * app switches, photo previews, and the tray rescan on connect. Each test starts from
 * TestPhone.install and a newly created listener service.
 */
package com.telvovel.ezchat.notif

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.telvovel.ezchat.TestPhone
import com.telvovel.ezchat.TestPhone.app
import com.telvovel.ezchat.TestPhone.await
import com.telvovel.ezchat.TestPhone.dao
import com.telvovel.ezchat.TestPhone.messages
import com.telvovel.ezchat.TestPhone.sbn
import com.telvovel.ezchat.core.MessageKind
import com.telvovel.ezchat.data.KeyStoreCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EzNotificationListenerTest {

    private lateinit var listener: EzNotificationListener

    @Before
    fun setUp() {
        TestPhone.install()
        listener = Robolectric.buildService(EzNotificationListener::class.java).create().get()
    }

    /**
     * All use request code 0; their different actions keep them separate PendingIntents.
     */
    private fun pending(action: String) =
        PendingIntent.getBroadcast(app, 0, Intent(action), PendingIntent.FLAG_MUTABLE)

    /**
     * A group MessagingStyle notification titled Family, with two incoming messages and one from
     * the user, a semantic reply action with remote input, and an open content intent.
     */
    private fun groupChat(): Notification {
        val me = Person.Builder().setName("Me").setKey("me").build()
        val style = NotificationCompat.MessagingStyle(me)
            .setConversationTitle("Family")
            .setGroupConversation(true)
            .addMessage("Dinner at 7?", 1_000L, Person.Builder().setName("Ann").setKey("ann").build())
            .addMessage("I'll bring cake", 2_000L, Person.Builder().setName("Bob").setKey("bob").build())
            .addMessage("See you there", 3_000L, me)
        val reply = NotificationCompat.Action.Builder(0, "Reply", pending("reply"))
            .addRemoteInput(RemoteInput.Builder("text").build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).build()
        return NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(style).addAction(reply).setContentIntent(pending("open")).build()
    }

    /**
     * A notification with no style; picture data arrives through the extras.
     */
    private fun plain(title: String, text: String?, extras: Bundle = Bundle()) =
        NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(text).addExtras(extras).build()

    @Test
    fun capturesAGroupChatOnceAndCachesItsActions() {
        val post = sbn("com.whatsapp", groupChat(), 5_000L)
        listener.onNotificationPosted(post)
        // The stored thread and the cached actions are both awaited before either is checked.
        await("group thread") { dao { threads() }.isNotEmpty() && app.replyCache.keys().isNotEmpty() }
        val thread = dao { threads() }.single()
        assertEquals("Family", thread.title)
        assertTrue(thread.isGroup)
        // The user's own message is stored with no sender and as outgoing.
        assertEquals(
            listOf(Triple("Ann", "Dinner at 7?", false), Triple("Bob", "I'll bring cake", false), Triple(null, "See you there", true)),
            messages(thread.id).map { Triple(it.sender, it.text, it.outgoing) },
        )
        // Only the two incoming messages count as unread.
        assertEquals(2, thread.unread)

        // Reposted: nothing new. The thread's actions are cached under "n:<id>" and go when it's removed.
        listener.onNotificationPosted(post)
        // With nothing new expected there is no state to await, so a fixed real-time pause gives
        // background work time to run before the count is checked.
        Thread.sleep(300)
        assertEquals(3, messages(thread.id).size)
        assertTrue(app.replyCache.get("n:${thread.id}")!!.reply != null)
        listener.onNotificationRemoved(post)
        // Removal keeps the entry but marks it gone.
        assertTrue(app.replyCache.get("n:${thread.id}")!!.notificationGone)
    }

    @Test
    fun storesHiddenContentAndPhotosAndSkipsDisabledApps() {
        // The package is disabled before posting, so its notification is expected to store
        // nothing.
        app.prefs.setAppEnabled("org.telegram.messenger", false)
        listener.onNotificationPosted(sbn("org.telegram.messenger", plain("Zed", "not stored"), 1_000L, id = 1))
        // The title is the app's own name and the text is a hidden-content line, so a thread
        // titled Ann with one HIDDEN message from Ann is expected.
        listener.onNotificationPosted(sbn("com.snapchat.android", plain("Snapchat", "New message from Ann"), 2_000L, id = 2))
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // There is no text, only a bitmap in EXTRA_PICTURE, which is expected to become a PHOTO
        // message with a readable preview.
        listener.onNotificationPosted(
            sbn("org.thoughtcrime.securesms", plain("Cy", null, Bundle().apply { putParcelable(Notification.EXTRA_PICTURE, photo) }), 3_000L, id = 3)
        )
        // Exactly two threads are expected, because the disabled package adds none.
        await("two threads") { dao { threads() }.size == 2 }
        val byTitle = dao { threads() }.associateBy { it.title }
        val hidden = messages(byTitle.getValue("Ann").id).single()
        assertEquals(MessageKind.HIDDEN.name, hidden.kind)
        assertEquals("Ann", hidden.sender)
        val pic = messages(byTitle.getValue("Cy").id).single()
        assertEquals(MessageKind.PHOTO.name, pic.kind)
        assertTrue(KeyStoreCrypto.readPreview(app, pic.previewFile!!)!!.isNotEmpty())
    }

    @Test
    fun remembersUnknownMessagingAppsAndRescansTheTrayOnConnect() {
        // MessagingStyle from a package outside the known list; its Persons have no keys.
        val unknown = NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(NotificationCompat.MessagingStyle(Person.Builder().setName("Me").build())
                .addMessage("hey", 1_000L, Person.Builder().setName("Dee").build()))
            .build()
        // Expected to add no thread, only an entry in the seen-apps list.
        listener.onNotificationPosted(sbn("com.example.chat", unknown, 1_000L))
        // Placed in the tray without being posted, so only the scan on connect can store it.
        shadowOf(listener).addActiveNotification(sbn("com.whatsapp", groupChat(), 5_000L))
        listener.onListenerConnected()
        await("tray scanned") { dao { threads() }.size == 1 }
        // Only Family appears, which shows the unknown app stored no thread.
        assertEquals("Family", dao { threads() }.single().title)
        assertTrue(app.listenerConnected.value)
        await("seen app") { TestPhone.seenApps().map { it.packageName } == listOf("com.example.chat") }
    }
}
