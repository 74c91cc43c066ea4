package com.telvovel.ezchat.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives each SMS part's sent result from [android.telephony.SmsManager] and hands it to [SmsSender.onSent]. */
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        SmsSender.onSent(context, intent, resultCode)
    }
}
