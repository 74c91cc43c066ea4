/*
 * Builds the open SMS thread's detail from the listed threads and stored preferences. It finds the
 * thread or makes one from a pending address, then loads its messages and maps them to UI rows
 * with image previews from the model's cache. Finally it pairs the rows with that thread's
 * preference.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.data.SmsPrefEntity
import com.telvovel.ezchat.sms.SmsThread
import kotlinx.coroutines.Dispatchers

/**
 * Builds the detail of the open SMS thread [id], or null when the thread is
 * neither listed nor pending.
 */
internal class ChatViewModelDetailLambda3(private val model: ChatViewModel, private val id: Long) :
    suspend (Long, List<SmsThread>, List<SmsPrefEntity>) -> ThreadDetail? {
    override suspend operator fun invoke(
        tick: Long,
        threads: List<SmsThread>,
        prefs: List<SmsPrefEntity>,
    ): ThreadDetail? {
        // A pending thread not yet listed gets a row built from its one address, named by contact
        // or by the address itself. With neither a listed nor a pending thread, the result is
        // null.
        val t =
            threads.firstOrNull { it.id == id } ?: model.pendingSms[id]?.let { address ->
                SmsThread(id, listOf(address), model.ez.sms.contactName(address) ?: address, "", System.currentTimeMillis(), 0)
            }
                ?: return null
        // Load the thread's messages off the main thread.
        val mapped =
            kotlinx.coroutines.withContext(Dispatchers.IO) {
                    model.smsMessages(id)
                }
                .map { m ->
                    val key = (if (m.isMms) "m" else "s") + m.id
                    // Keys are prefixed m for MMS and s for SMS, so an MMS and an SMS sharing id 7
                    // become m7 and s7. A blank body with images shows as Photo of kind PHOTO.
                    MessageUi(
                        id = key,
                        sender = m.address?.let { a -> model.ez.sms.contactName(a) ?: a },
                        text =
                            m.body.ifBlank { if (m.imageUris.isNotEmpty()) "Photo" else "" },
                        timestamp = m.dateMs,
                        outgoing = m.outgoing,
                        kind =
                            if (m.body.isBlank() && m.imageUris.isNotEmpty()) com.telvovel.ezchat.core.MessageKind.PHOTO
                            else com.telvovel.ezchat.core.MessageKind.TEXT,
                        // Decoded previews are cached by URI.
                        preview =
                            m.imageUris.firstOrNull()?.let { u ->
                                model.previewCache[u.toString()]
                                    ?: model.decodeUri(u)
                                        .also { bmp -> model.previewCache[u.toString()] = bmp }
                            },
                        imageCount = m.imageUris.size,
                        failed = m.failed,
                        pending = m.pending,
                    )
                }
        // A thread with no stored preference passes null to InboxLogic.fromSms.
        val pref = prefs.firstOrNull { it.smsThreadId == id }
        return ThreadDetail(InboxLogic.fromSms(t, pref), mapped, ReplyMode.SMS)
    }
}
