package com.telvovel.ezchat.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.telvovel.ezchat.EzChatApp
import kotlinx.coroutines.launch

/**
 * The Reply and Mark read actions of [SmsNotifier]'s notifications. Either way the thread is then
 * read and its notification goes.
 */
class SmsNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val threadId = intent.getLongExtra(SmsNotifier.EXTRA_THREAD, -1L)
        if (threadId < 0) return
        val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(SmsNotifier.KEY_REPLY)?.toString()
        val address = intent.getStringExtra(SmsNotifier.EXTRA_ADDRESS)
        when (intent.action) {
            SmsNotifier.ACTION_REPLY -> if (reply.isNullOrBlank() || address == null) return
            SmsNotifier.ACTION_MARK_READ -> Unit
            else -> return
        }
        val app = context.applicationContext as EzChatApp
        val pending = goAsync()
        app.scope.launch {
            try {
                if (intent.action == SmsNotifier.ACTION_REPLY) SmsSender.send(context, address!!, reply!!)
                app.sms.markRead(threadId)
                SmsNotifier.cancel(context, threadId)
            } finally {
                pending.finish()
            }
        }
    }
}
