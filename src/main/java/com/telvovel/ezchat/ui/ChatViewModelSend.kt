/*
 * Sends typed text for a thread, by SMS for SMS threads and otherwise through the source app's
 * notification reply, and reports failures as snack messages.
 */
package com.telvovel.ezchat.ui

import android.app.Application
import com.telvovel.ezchat.core.KnownApps
import com.telvovel.ezchat.notif.NotificationActions
import com.telvovel.ezchat.sms.SmsSender

internal suspend fun sendMessage(d: ThreadDetail, viewModel: ChatViewModel, text: String, key: String) {
        if (d.thread.isSms) {
            val to = d.thread.smsAddresses
            // SMS is sent only to exactly one address, so a thread with zero or several addresses
            // gets a snack instead.
            if (to.size != 1) {
                viewModel._snacks.tryEmit(Snack("Group texts need MMS, which EzChat can't send yet."))
            } else if (!SmsSender.send(viewModel.getApplication<Application>(), to.first(), text)) {
                viewModel._snacks.tryEmit(Snack("Couldn't send. Is EzChat still your default texting app?"))
            }
            // Runs after every SMS attempt, whether the text was sent, failed or was refused.
            viewModel.reloadSms()
            return
        }
        val appLabel = KnownApps.label(d.thread.appPackage)
        // Only a SENT result records the outgoing message, using the number after "n:" as the
        // thread id.
        when (NotificationActions.reply(viewModel.getApplication<Application>(), key, text)) {
            NotificationActions.ReplyResult.SENT -> viewModel.ez.repo.addOutgoing(
                key.removePrefix("n:").toLong(), text, System.currentTimeMillis()
            )

            else -> viewModel._snacks.tryEmit(
                Snack("The reply button is gone. Open in $appLabel to reply.",
                    actionLabel = "Open") { viewModel.openInApp() }
            )
        }
}
