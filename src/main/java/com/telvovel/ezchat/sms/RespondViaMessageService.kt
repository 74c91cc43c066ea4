package com.telvovel.ezchat.sms

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.telvovel.ezchat.EzChatApp
import kotlinx.coroutines.launch

/**
 * Handles quick-reply requests from the system: sends the given text to each
 * recipient named in the request's data URI.
 */
class RespondViaMessageService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val body = intent?.getStringExtra(Intent.EXTRA_TEXT)
        val recipients = intent?.data?.let { recipientFrom(it) }
        if (!body.isNullOrBlank() && !recipients.isNullOrBlank()) {
            val app = application as EzChatApp
            app.scope.launch {
                // Splits on commas and semicolons and drops blanks, e.g. "123; 456," gives "123"
                // and "456".
                recipients.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { to ->
                    SmsSender.send(this@RespondViaMessageService, to, body)
                }
                // Stops only after every send; stopSelf(startId) leaves the service running if a
                // newer start arrived.
                stopSelf(startId)
            }
        } else {
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    companion object {
        /**
         * Extract the recipient(s) from a quick-reply target URI: the URI's
         * schemeSpecificPart without a leading `//`.
         */
        fun recipientFrom(uri: Uri): String {
            val part = uri.schemeSpecificPart.orEmpty().removePrefix("//")
            // Drop any query part.
            return part.substringBefore('?')
        }
    }
}
