package com.telvovel.ezchat.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telvovel.ezchat.EzChatApp
import com.telvovel.ezchat.core.MessageKind
import com.telvovel.ezchat.core.MmsPdu
import com.telvovel.ezchat.core.Text
import java.io.File
import kotlinx.coroutines.launch

/**
 * Called by [android.telephony.SmsManager] when an MMS that [MmsDownloader] asked for has been
 * downloaded into its file: parses the m-retrieve.conf, stores the MMS with its text and image
 * parts, and notifies. The file is deleted either way.
 */
class MmsDownloadedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val file = File(intent.getStringExtra(MmsDownloader.EXTRA_FILE) ?: return)
        val downloaded = resultCode == Activity.RESULT_OK
        val app = context.applicationContext as EzChatApp
        val pending = goAsync()
        app.scope.launch {
            try {
                if (!downloaded) return@launch
                // A download that doesn't parse is dropped.
                val conf = runCatching { MmsPdu.parseRetrieveConf(file.readBytes()) }.getOrNull() ?: return@launch
                val from = conf.from ?: intent.getStringExtra(MmsDownloader.EXTRA_FROM) ?: return@launch
                val text = conf.parts.filter { it.contentType == "text/plain" }
                    .joinToString("\n") { String(it.data, Charsets.UTF_8) }
                val images = conf.parts.filter { it.contentType.startsWith("image/") }
                val now = System.currentTimeMillis()
                val threadId = app.sms.insertMms(from, text, images, now)
                SmsNotifier.notifyIncoming(context, threadId, from, app.sms.contactName(from), text.ifBlank { Text.placeholder(MessageKind.PHOTO) }, now)
            } finally {
                file.delete()
                pending.finish()
            }
        }
    }
}
