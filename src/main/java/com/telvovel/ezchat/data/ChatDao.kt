package com.telvovel.ezchat.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/** Every query EzChat runs on its own database. Values are bound as parameters. */
@Dao
interface ChatDao {

    // --- threads ---

    @Query("SELECT * FROM threads WHERE appPackage = :pkg AND convKey = :convKey")
    suspend fun findThread(pkg: String, convKey: String): ThreadEntity?

    @Insert
    suspend fun insertThread(t: ThreadEntity): Long

    @Update
    suspend fun updateThread(t: ThreadEntity)

    @Query("SELECT * FROM threads WHERE id = :id")
    suspend fun thread(id: Long): ThreadEntity?

    @Query("SELECT * FROM threads")
    suspend fun threads(): List<ThreadEntity>

    @Query("SELECT * FROM threads")
    fun threadsFlow(): Flow<List<ThreadEntity>>

    @Query("UPDATE threads SET unread = 0 WHERE id = :id")
    suspend fun markRead(id: Long)

    @Query("UPDATE threads SET pinned = :v WHERE id IN (:ids)")
    suspend fun setPinned(ids: List<Long>, v: Boolean)

    @Query("UPDATE threads SET muted = :v WHERE id IN (:ids)")
    suspend fun setMuted(ids: List<Long>, v: Boolean)

    @Query("UPDATE threads SET archived = :v WHERE id IN (:ids)")
    suspend fun setArchived(ids: List<Long>, v: Boolean)

    /** Their messages go with them (foreign key, ON DELETE CASCADE). */
    @Query("DELETE FROM threads WHERE id IN (:ids)")
    suspend fun deleteThreads(ids: List<Long>)

    @Query("DELETE FROM threads")
    suspend fun deleteAllThreads()

    @Query("DELETE FROM threads WHERE id NOT IN (SELECT DISTINCT threadId FROM messages)")
    suspend fun deleteEmptyThreads()

    // --- messages ---

    @Query("SELECT COUNT(*) FROM messages WHERE fingerprint = :fp")
    suspend fun countFingerprint(fp: String): Int

    /** Messages like this one in the thread within [from]..[to]; [anySender] ignores the sender. */
    @Query(
        "SELECT COUNT(*) FROM messages WHERE threadId = :threadId AND text = :text " +
            "AND outgoing = :outgoing AND (:anySender OR sender IS :sender) AND ts BETWEEN :from AND :to"
    )
    suspend fun countSimilar(
        threadId: Long,
        text: String,
        outgoing: Boolean,
        sender: String?,
        anySender: Boolean,
        from: Long,
        to: Long,
    ): Int

    /** Returns -1 when the fingerprint is already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(m: MessageEntity): Long

    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY ts DESC, id DESC LIMIT 1")
    suspend fun lastMessage(threadId: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY ts, id")
    fun messagesFlow(threadId: Long): Flow<List<MessageEntity>>

    @Query("SELECT DISTINCT threadId FROM messages WHERE text LIKE '%' || :q || '%'")
    suspend fun searchThreadIds(q: String): List<Long>

    @Query("SELECT previewFile FROM messages WHERE ts < :cutoff AND previewFile IS NOT NULL")
    suspend fun previewFilesOlderThan(cutoff: Long): List<String>

    @Query("DELETE FROM messages WHERE ts < :cutoff")
    suspend fun deleteMessagesOlderThan(cutoff: Long): Int

    @Query("SELECT previewFile FROM messages WHERE threadId IN (:ids) AND previewFile IS NOT NULL")
    suspend fun previewFilesFor(ids: List<Long>): List<String>

    // --- apps seen posting messages ---

    @Upsert
    suspend fun upsertSeenApp(app: SeenAppEntity)

    @Query("SELECT * FROM seen_apps ORDER BY label")
    fun seenAppsFlow(): Flow<List<SeenAppEntity>>

    @Query("DELETE FROM seen_apps")
    suspend fun deleteAllSeenApps()

    // --- flags of text threads ---

    @Query("SELECT * FROM sms_prefs WHERE smsThreadId = :id")
    suspend fun smsPref(id: Long): SmsPrefEntity?

    @Upsert
    suspend fun upsertSmsPref(pref: SmsPrefEntity)

    @Query("SELECT * FROM sms_prefs")
    fun smsPrefsFlow(): Flow<List<SmsPrefEntity>>

    @Query("DELETE FROM sms_prefs WHERE smsThreadId IN (:ids)")
    suspend fun deleteSmsPrefs(ids: List<Long>)

    @Query("DELETE FROM sms_prefs")
    suspend fun deleteAllSmsPrefs()
}
