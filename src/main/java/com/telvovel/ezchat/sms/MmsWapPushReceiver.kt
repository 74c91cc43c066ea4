package com.telvovel.ezchat.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.telvovel.ezchat.core.MmsPdu

/**
 * Receives incoming MMS notifications (WAP_PUSH_DELIVER) and hands each
 * m-notification.ind to [MmsDownloader].
 */
class MmsWapPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return

        // Pushes without a "data" PDU are ignored.
        val data: ByteArray = intent.getByteArrayExtra("data") ?: return
        // m-notification.ind (type 130): download the MMS. Ignore any other
        // transaction type.
        if (MmsPdu.messageType(data) != MmsPdu.TYPE_NOTIFICATION_IND) return
        // A notification that fails to parse is dropped silently.
        val ind = runCatching { MmsPdu.parseNotificationInd(data) }.getOrNull() ?: return
        // -1 when the push has no "subscription" extra.
        MmsDownloader.download(context, ind, intent.getIntExtra("subscription", -1))
    }
}
