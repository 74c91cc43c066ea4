package com.telvovel.ezchat.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One stored message of a [ThreadEntity]. [fingerprint] is unique, so a reposted notification
 * inserts nothing; deleting a thread deletes its messages.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [ForeignKey(
        entity = ThreadEntity::class,
        parentColumns = ["id"],
        childColumns = ["threadId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index(value = ["fingerprint"], unique = true), Index(value = ["threadId", "ts"])],
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val threadId: Long,
    /** Null for the user's own messages. */
    val sender: String?,
    val text: String,
    val ts: Long,
    val outgoing: Boolean,
    /** A [com.telvovel.ezchat.core.MessageKind] name. */
    val kind: String,
    val mediaMime: String? = null,
    /** Name of the encrypted preview file written through KeyStoreCrypto, if any. */
    val previewFile: String? = null,
    val fingerprint: String,
)
