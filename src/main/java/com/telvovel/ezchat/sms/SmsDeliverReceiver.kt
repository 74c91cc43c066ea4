package com.telvovel.ezchat.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.telvovel.ezchat.EzChatApp
import kotlinx.coroutines.launch

/**
 * Receives incoming SMS (SMS_DELIVER, sent only to the default texting app): stores the message in
 * the phone's store and shows it through [SmsNotifier].
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        // A long text arrives as several PDUs of one sender.
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val address = parts.firstOrNull()?.originatingAddress ?: return
        val body = parts.joinToString("") { it.messageBody.orEmpty() }
        val now = System.currentTimeMillis()
        val app = context.applicationContext as EzChatApp
        val pending = goAsync()
        app.scope.launch {
            try {
                val threadId = app.sms.insertIncoming(address, body, now)
                SmsNotifier.notifyIncoming(context, threadId, address, app.sms.contactName(address), body, now)
            } finally {
                pending.finish()
            }
        }
    }
}
