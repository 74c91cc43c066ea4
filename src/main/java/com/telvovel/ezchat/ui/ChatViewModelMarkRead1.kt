package com.telvovel.ezchat.ui

import android.app.Application
import com.telvovel.ezchat.notif.NotificationActions

/** Marks the given thread keys read, then reloads the SMS threads. */
internal class ChatViewModelMarkRead1(
    private val keys: List<String>,
    private val model: ChatViewModel,
    private val threads: Map<String, ThreadUi>,
    private val fromOpen: Boolean,
) {
    suspend operator fun invoke() {
                        for (key in keys) {
                            val row = threads[key]
                            // From an open thread, rows that are already read are skipped.
                            if (fromOpen && row != null && row.unread == 0) continue
                            when {
                                key.startsWith("n:") -> {
                                    // toLong throws on a non-numeric suffix, ending the loop
                                    // before reloadSms runs.
                                    val id = key.removePrefix("n:").toLong()
                                    model.dao.markRead(id)
                                    // Notification failures are swallowed so they never stop the
                                    // remaining keys or the reload.
                                    runCatching { NotificationActions.markRead(model.getApplication<Application>(), key) }
                                }

                                // SMS threads: mark read in the device store and clear their notification.
                                key.startsWith("sms:") -> {
                                    val id = key.removePrefix("sms:").toLong()
                                    model.ez.sms.markRead(id)
                                    com.telvovel.ezchat.sms.SmsNotifier.cancel(model.getApplication<Application>(), id)
                                }
                            }
                        }
                        // Runs once after all keys, even if every key was skipped or had another
                        // prefix.
                        model.reloadSms()
                    }
}
