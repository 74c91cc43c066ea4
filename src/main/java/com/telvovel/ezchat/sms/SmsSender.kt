package com.telvovel.ezchat.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager

/**
 * Outbound sending through [android.telephony.SmsManager].
 *
 * The flow for an outbound message:
 * 1. An outgoing row is inserted into the store so it shows up in the conversation immediately
 *    (optimistic UI).
 * 2. [SmsManager] is asked to send each SMS part, with one [PendingIntent] per part pointing to
 *    [SmsSentReceiver].
 * 3. [onSent] updates the row's type to SENT (or FAILED).
 *
 * The [PendingIntent] broadcast mechanism delivers the send result back to us asynchronously —
 * we never block on the send.
 */
object SmsSender {

    private const val EXTRA_URI: String = "uri"
    private const val EXTRA_LAST: String = "last"

    /** Pick the right [SmsManager] for this SDK level. */
    fun smsManager(context: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

    /**
     * Send a plain-text SMS. Returns true if the message was queued (i.e. the OS accepted it);
     * the send result arrives asynchronously via the sent [PendingIntent]s.
     *
     * Requires the app to be the default SMS app; we bail out if not.
     */
    fun send(context: Context, address: String, text: String): Boolean {
        val store = SmsStore(context)
        // Blank text or a non-default app returns false before any row is written.
        if (!store.isDefault() || text.isBlank()) return false

        val now = System.currentTimeMillis()
        // 1. Optimistic outgoing row so the UI shows it instantly.
        val uri = store.insertOutgoing(address, text, now)

        val mgr = smsManager(context)
        val parts = mgr.divideMessage(text)
        val pending = parts.mapIndexed { i, _ ->
            val intent = Intent(context, SmsSentReceiver::class.java)
                .setData(Uri.parse("ezchat-sent://${uri?.lastPathSegment ?: 0}/$i"))
                .putExtra(EXTRA_URI, uri?.toString())
                .putExtra(EXTRA_LAST, i == parts.lastIndex)
            PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }

        return try {
            if (parts.size > 1) {
                // The multipart API takes ArrayLists, so the list is copied into one.
                mgr.sendMultipartTextMessage(address, null, parts, ArrayList(pending), null)
            } else {
                mgr.sendTextMessage(address, null, text, pending.first(), null)
            }
            true
        } catch (e: Exception) {
            // Send failed synchronously. Mark the row failed.
            if (uri != null) store.setType(uri, Telephony.Sms.MESSAGE_TYPE_FAILED)
            false
        }
    }

    /**
     * Callback for [SmsSentReceiver], called once per SMS part. A failed part marks the row
     * FAILED; a successful last part flips a row that is still OUTBOX to SENT.
     */
    internal fun onSent(context: Context, intent: Intent, resultCode: Int) {
        // Without a uri extra there is no row to update, so the result is ignored.
        val uri = Uri.parse(intent.getStringExtra(EXTRA_URI) ?: return)
        val store = SmsStore(context)
        when (resultCode) {
            Activity.RESULT_OK -> {
                // Only flip to SENT when the last part acks. The first part's ack doesn't
                // guarantee the rest succeeded; we keep whatever was there unless it's still OUTBOX.
                if (intent.getBooleanExtra(EXTRA_LAST, true)) {
                    // The OUTBOX check keeps a row that an earlier part set to FAILED from
                    // becoming SENT.
                    if (store.typeOf(uri) == Telephony.Sms.MESSAGE_TYPE_OUTBOX) {
                        store.setType(uri, Telephony.Sms.MESSAGE_TYPE_SENT)
                    }
                }
            }
            else -> store.setType(uri, Telephony.Sms.MESSAGE_TYPE_FAILED)
        }
    }
}
