/*
 * Builds one inbox list with notification threads first, then SMS threads, each SMS thread paired
 * with its saved preference.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.data.SmsPrefEntity
import com.telvovel.ezchat.data.ThreadEntity
import com.telvovel.ezchat.sms.SmsThread

internal fun buildAllThreads(
    threads: List<ThreadEntity>,
    smsThreads: List<SmsThread>,
    prefs: List<SmsPrefEntity>,
): List<ThreadUi> {
    // Duplicate thread ids keep the last preference.
    val prefMap = prefs.associateBy { it.smsThreadId }
    return threads.map(InboxLogic::fromEntity) + smsThreads.map { InboxLogic.fromSms(it, prefMap[it.id]) }
}
