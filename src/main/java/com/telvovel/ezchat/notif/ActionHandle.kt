package com.telvovel.ezchat.notif

import android.app.PendingIntent
import android.app.RemoteInput

/** The parts of a notification action EzChat will later need. */
class ActionHandle(
    val intent: PendingIntent,
    val remoteInputs: Array<RemoteInput>? = null,
)
