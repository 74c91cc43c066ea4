/*
 * Sends through SmsSender with the SMS role and the fake SIM from TestPhone. It then fires each
 * part's sent PendingIntent by hand and checks the stored message's state. A long text is split
 * into parts and turns sent only after its last part, while any failed part keeps it failed.
 */
package com.telvovel.ezchat.sms

import android.app.Activity
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import com.telvovel.ezchat.TestPhone
import com.telvovel.ezchat.TestPhone.app
import com.telvovel.ezchat.TestPhone.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSenderTest {

    /**
     * Robolectric's shadow of the SmsManager that SmsSender uses, which records each multipart
     * send.
     */
    private val sms get() = shadowOf(SmsSender.smsManager(app))
    /**
     * 400 characters, enough to be split into more than one part.
     */
    private val long = "word ".repeat(80)

    @Before
    fun phone() {
        TestPhone.install()
        TestPhone.holdSmsRole()
    }

    /**
     * Maps the single stored message's flags to a Telephony type; failed is checked before
     * pending, so a message that is both reads as failed.
     */
    private fun type() = app.sms.messages(app.sms.threadIdFor("5550100")).single().let {
        when { it.failed -> Telephony.Sms.MESSAGE_TYPE_FAILED; it.pending -> Telephony.Sms.MESSAGE_TYPE_OUTBOX; else -> Telephony.Sms.MESSAGE_TYPE_SENT }
    }

    @Test
    fun aLongTextGoesInPartsAndTurnsSentOnlyWhenTheLastPartIsSent() {
        assertTrue(SmsSender.send(app, "5550100", long))
        val parts = sms.lastSentMultipartTextMessageParams
        assertTrue(parts.parts.size > 1)
        assertEquals(long, parts.parts.joinToString(""))
        // Only the first part reports success, so the message must stay in the outbox.
        parts.sentIntents.first().send(app, Activity.RESULT_OK, null)
        // Idling delivers the broadcast; there is no change to wait for here.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, type())
        parts.sentIntents.last().send(app, Activity.RESULT_OK, null)
        await("sent") { type() == Telephony.Sms.MESSAGE_TYPE_SENT }
    }

    @Test
    fun aFailedPartKeepsTheTextFailedAndNothingIsWrittenForBlankTextOrWithoutTheRole() {
        SmsSender.send(app, "5550100", long)
        val parts = sms.lastSentMultipartTextMessageParams
        // An error on the first part marks the message failed without waiting for the rest.
        parts.sentIntents.first().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null)
        await("failed") { type() == Telephony.Sms.MESSAGE_TYPE_FAILED }
        // A later success on the last part does not clear the failure.
        parts.sentIntents.last().send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED, type())

        // Whitespace-only text is refused.
        assertFalse(SmsSender.send(app, "5550100", "  "))
        shadowOf(app.getSystemService(android.app.role.RoleManager::class.java)).removeHeldRole(android.app.role.RoleManager.ROLE_SMS)
        // Without the role the send is refused.
        assertFalse(SmsSender.send(app, "5550100", "hi"))
        // Still only the long text, so neither refused send stored a message.
        assertEquals(1, app.sms.messages(app.sms.threadIdFor("5550100")).size)
    }
}
