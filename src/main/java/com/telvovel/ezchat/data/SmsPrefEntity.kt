package com.telvovel.ezchat.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** EzChat's own flags for a text thread of the phone's SMS/MMS store, keyed by its thread id. */
@Entity(tableName = "sms_prefs")
data class SmsPrefEntity(
    @PrimaryKey
    val smsThreadId: Long,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
)
