/*
 * Runs the SMS and MMS paths end to end under Robolectric: a text delivered to the receiver, a
 * reply from its notification, sending from a thread, sending without the SMS role, quick replies,
 * and an MMS download. Each test starts with the SMS role held and onboarding done. The UI is
 * driven through the empty Compose rule once an ActivityScenario is launched, and results are read
 * back through app.sms and the shadow of the SmsManager. Sends and downloads finish only when the
 * test fires the sentIntent or downloadedIntent the shadow captured. The result code the test
 * picks decides whether the operation succeeds.
 */
package com.telvovel.ezchat.sms

import android.app.Activity
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezchat.Pdus
import com.telvovel.ezchat.TestPhone
import com.telvovel.ezchat.TestPhone.app
import com.telvovel.ezchat.TestPhone.await
import com.telvovel.ezchat.ui.MainActivity
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 411 by 891 dp screen for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SmsTest {

    /**
     * An empty compose rule launches nothing itself; each test starts MainActivity through
     * ActivityScenario, and the rule then finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * This is a getter, not a stored value, so each use looks up the SmsManager again through
     * SmsSender.smsManager and reads its shadow's last recorded send or download.
     */
    private val sms get() = shadowOf(SmsSender.smsManager(app))

    /**
     * Runs before every test, so each test starts with a freshly installed phone.
     */
    @Before
    fun defaultTextingApp() {
        TestPhone.install()
        // Holding the SMS role is what lets sends go through;
        // withoutTheRoleSendingSaysSoAndWritesNothing takes it away again on purpose.
        TestPhone.holdSmsRole()
        // With onboarding marked done, MainActivity skips the onboarding steps that
        // MainActivityTest walks through.
        app.prefs.setOnboardingDone(true)
    }

    /**
     * Polls the composition for up to 5 seconds and fails the test by timeout if the text never
     * appears. With substring true, a partial match counts, which the "Not sent" check relies on.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Every row of the store as (address, body, type). */
    private fun rows() = app.sms.threads().flatMap { t -> app.sms.messages(t.id) }
        .map { Triple(it.address, it.body, if (it.failed) "failed" else if (it.pending) "outbox" else if (it.outgoing) "sent" else "inbox") }

    // As the system does, these go straight to the default app's receiver.
    private fun deliver(from: String, body: String) = app.sendBroadcast(
        Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setClass(app, SmsDeliverReceiver::class.java)
            .putExtra("pdus", arrayOf<Any>(Pdus.smsDeliver(from, body))).putExtra("format", "3gpp")
    )

    @Test
    fun anIncomingSmsIsStoredNotifiedShownAndRepliedToFromItsNotification() {
        // The sender carries a leading plus, and the message arrives as one PDU through the
        // deliver broadcast.
        deliver("+15551234567", "Hello from Dee")
        // The address is accepted with or without its leading plus, so this check holds whichever
        // form the receiver stores.
        await("stored") { rows() == listOf(Triple("15551234567", "Hello from Dee", "inbox")) || rows() == listOf(Triple("+15551234567", "Hello from Dee", "inbox")) }
        // single() also asserts that the delivery made exactly one thread.
        val threadId = app.sms.threads().single().id
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        await("notified") { nm.allNotifications.isNotEmpty() }
        // The notification is looked up by tag "sms:" plus the thread id and by id 1, so the
        // notifier must post under that exact pair.
        val n = nm.getNotification("sms:$threadId", 1)
        // Order matters here: the steps below take the remote input and the PendingIntent from
        // actions[0], which must be Reply.
        assertEquals(listOf("Reply", "Mark read"), n.actions.map { it.title.toString() })

        // This launch only checks that the message is shown; the scenario is closed again before
        // the reply is sent.
        ActivityScenario.launch(MainActivity::class.java).use { shown("Hello from Dee") }

        // This builds the fill-in intent the system would send when the user types a reply: the
        // text sits under SmsNotifier.KEY_REPLY in the Reply action's remote-input results.
        val fillIn = Intent()
        android.app.RemoteInput.addResultsToIntent(
            n.actions[0].remoteInputs, fillIn, Bundle().apply { putCharSequence(SmsNotifier.KEY_REPLY, "On my way") },
        )
        // Firing the Reply action's PendingIntent with that fill-in runs the app's reply handling
        // as a tap would.
        n.actions[0].actionIntent.send(app, 0, fillIn)
        await("sent") { sms.lastSentTextMessageParams?.text == "On my way" }
        // Until the sent callback fires, the reply is stored as pending, which rows() reports as
        // outbox. It goes to the thread's only address.
        assertTrue(Triple(app.sms.threads().single().addresses.single(), "On my way", "outbox") in rows())
        // Playing the system's part, the test fires the captured sentIntent with RESULT_OK; only
        // after that can the row turn from outbox to sent.
        sms.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        await("marked sent") { rows().any { it.second == "On my way" && it.third == "sent" } }
        // Replying from the notification also leaves the thread with no unread messages and
        // removes every notification.
        await("read, notification gone") { app.sms.threads().single().unread == 0 && nm.allNotifications.isEmpty() }
    }

    /** A stored text from 5550100, and its thread open in the app. */
    private fun inTextThread(block: () -> Unit) {
        // The text is written straight into the store at the current time, so no broadcast or
        // notification is involved.
        app.sms.insertIncoming("5550100", "Are you there", System.currentTimeMillis())
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("5550100")
            compose.onNodeWithText("5550100").performClick()
            // Waiting for "Text message" makes sure the thread view is showing before block runs.
            shown("Text message")
            // block runs inside use, so the activity stays open while it runs and is closed after
            // it returns or throws.
            block()
        }
    }

    @Test
    fun theThreadViewSendsAFailedSendIsMarkedAndDeletingRemovesTheThread() {
        inTextThread {
            compose.onNode(hasSetTextAction()).performTextInput("Yes")
            compose.onNodeWithContentDescription("Send").performClick()
            await("sent") { sms.lastSentTextMessageParams?.text == "Yes" }
            // The sentIntent is fired with RESULT_ERROR_GENERIC_FAILURE, so the stored "Yes" row
            // must turn failed and the thread must show a line containing "Not sent".
            sms.lastSentTextMessageParams.sentIntent.send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null)
            await("failed") { rows().any { it.second == "Yes" && it.third == "failed" } }
            shown("Not sent", substring = true)

            compose.onNodeWithContentDescription("Back").performClick()
            // Once no node described as Back is left, the thread view has closed and the list of
            // threads is showing again.
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isEmpty() }
            // A long press selects the thread row and brings up the Delete action.
            compose.onNodeWithText("5550100").performTouchInput { longClick() }
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Delete").performClick()
            // The delete is held back for a while. The test both sleeps 5.1 seconds of wall time
            // and advances the paused main looper by 5.1 seconds, so a delay of up to 5 seconds
            // passes on either clock.
            Thread.sleep(5_100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_100))
            await("deleted from the store") { app.sms.threads().isEmpty() }
        }
    }

    @Test
    fun withoutTheRoleSendingSaysSoAndWritesNothing() {
        inTextThread {
            // The role is removed only after the thread has opened, so the UI got this far with
            // the role held, and the send itself must then refuse.
            shadowOf(app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_SMS)
            compose.onNode(hasSetTextAction()).performTextInput("Again")
            compose.onNodeWithContentDescription("Send").performClick()
            shown("Couldn't send. Is EzChat still your default texting app?")
            // Only the incoming "Are you there" row exists, so nothing was stored for "Again".
            assertEquals(1, rows().size)
            // No text reached SmsManager either.
            assertEquals(null, sms.lastSentTextMessageParams)
        }
    }

    @Test
    fun quickRepliesGoToEachRecipientAndSendtoOpensATextThread() {
        // The smsto URI names two recipients separated by a semicolon, 123 and 456, and the
        // service must send the text to each.
        val reply = Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:123;456")).putExtra(Intent.EXTRA_TEXT, "Can't talk")
        // The service is built directly and handed the intent through startCommand with flags 0
        // and start id 1.
        Robolectric.buildService(RespondViaMessageService::class.java, reply).create().startCommand(0, 1)
        await("two sends") { rows().size == 2 }
        // The addresses are compared as a set, so the order of the two sends does not matter.
        assertEquals(setOf("123", "456"), rows().map { it.first }.toSet())

        // An ACTION_SENDTO intent for a number with nothing stored must still open a text thread
        // for that number.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550199")).setClass(app, MainActivity::class.java)).use {
            shown("5550199")
            compose.onNodeWithText("Text message").assertExists()
        }
    }

    @Test
    fun anMmsIsDownloadedStoredAndShownWithItsImage() {
        // This delivers a WAP push carrying an MMS notification for a sender and a content
        // location; the receiver must then ask SmsManager to download from that location.
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
                .setClass(app, MmsWapPushReceiver::class.java)
                .putExtra("data", Pdus.notificationInd("+15557654321", "http://mmsc/abc"))
        )
        await("download asked") { sms.lastDownloadedMultimediaMessageParams != null }
        val download = sms.lastDownloadedMultimediaMessageParams
        assertEquals("http://mmsc/abc", download.locationUrl)
        // This is a real 8 by 8 JPEG encoded by Bitmap, so the stored image part holds genuine
        // image bytes.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // Playing the carrier, the test writes a retrieve-conf PDU with a text part and the JPEG
        // part into the content URI the app gave for the download.
        app.contentResolver.openOutputStream(download.contentUri)!!.use {
            it.write(Pdus.retrieveConf("+15557654321", 0x03 to "Look at this".toByteArray(), 0x1E to jpeg))
        }
        // Reporting the download as done with RESULT_OK through the app's own downloadedIntent is
        // what makes the app read and store the message.
        download.downloadedIntent!!.send(app, Activity.RESULT_OK, null)
        await("mms stored") { app.sms.threads().isNotEmpty() }
        val m = app.sms.messages(app.sms.threads().single().id).single()
        assertEquals("Look at this", m.body)
        // The MMS becomes one message whose body is the text part and which has one image URI.
        assertEquals(1, m.imageUris.size)

        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Look at this")
            compose.onNodeWithText("Look at this").performClick()
            // Clicking the message must bring up a node described as Photo.
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
