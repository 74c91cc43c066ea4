package com.telvovel.ezchat.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A conversation thread as EzChat stores it.
 *
 * Threads are identified by the normalized [convKey] within their [appPackage],
 * not by Android notification keys.
 */
@Entity(tableName = "threads", indices = [Index(value = ["appPackage", "convKey"], unique = true)])
data class ThreadEntity(
    /** EzChat-internal key. Never correlated to Android notification keys. */
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    /** Source app the thread came from, e.g. "org.thoughtcrime.securesms". */
    val appPackage: String,
    /** Normalized conversation-identity key within a source app. */
    val convKey: String,
    val title: String,
    val isGroup: Boolean,
    val lastTs: Long,
    val lastSnippet: String,
    val lastSender: String?,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val contentHidden: Boolean = false,
)
