/*
 * Holds process-wide state that is built lazily on first use: an encrypted database, a repository
 * that writes and deletes previews through KeyStoreCrypto, preferences and SMS access. Services
 * launch work in one IO scope whose SupervisorJob keeps a failing child from cancelling its
 * siblings. cacheTick counts cache changes so observers can react to them.
 */
package com.telvovel.ezchat

import android.app.Application
import com.telvovel.ezchat.core.ReplyActionCache
import com.telvovel.ezchat.data.ChatDatabase
import com.telvovel.ezchat.data.ChatRepository
import com.telvovel.ezchat.data.KeyStoreCrypto
import com.telvovel.ezchat.notif.ActionHandle
import com.telvovel.ezchat.security.Prefs
import com.telvovel.ezchat.sms.SmsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide singletons: storage and the small caches the services share.
 */
class EzChatApp : Application() {

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val db: ChatDatabase by lazy { ChatDatabase.openEncrypted(this) }
    val repo: ChatRepository by lazy {
        ChatRepository(
            db,
            { name, bytes -> KeyStoreCrypto.writePreview(this, name, bytes) },
            { KeyStoreCrypto.deletePreviews(this, it) },
        )
    }
    val prefs: Prefs by lazy { Prefs(this) }
    val sms: SmsStore by lazy { SmsStore(this) }

    /** In-memory reply affordances. */
    val replyCache = ReplyActionCache<ActionHandle>()

    /** Incremented each time the caches change. */
    val cacheTick = MutableStateFlow(0L)
    /**
     * update retries its compare-and-set, so concurrent bumps from different threads are not lost.
     */
    fun bumpCache() { cacheTick.update { it + 1 } }

    /** Whether the notification listener is connected. */
    val listenerConnected = MutableStateFlow(false)
}
