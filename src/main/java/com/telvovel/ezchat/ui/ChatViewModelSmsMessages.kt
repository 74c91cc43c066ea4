/*
 * Returns the SMS messages of thread tid by delegating to ez.sms.messages.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.sms.SmsMessage

internal fun ChatViewModel.smsMessages(tid: Long): List<SmsMessage> = ez.sms.messages(tid)
