package com.telvovel.ezchat.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An app that is not in KnownApps but posted a messaging notification. */
@Entity(tableName = "seen_apps")
data class SeenAppEntity(
    @PrimaryKey
    val packageName: String,
    val label: String,
    val lastSeen: Long,
)
