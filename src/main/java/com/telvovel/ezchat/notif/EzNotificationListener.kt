package com.telvovel.ezchat.notif

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcelable
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.telvovel.ezchat.EzChatApp
import com.telvovel.ezchat.core.KnownApps
import com.telvovel.ezchat.core.MessageKind
import com.telvovel.ezchat.core.NotificationParser
import com.telvovel.ezchat.core.ReplyActionCache
import com.telvovel.ezchat.data.SeenAppEntity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/**
 * Ingests messaging notifications into the chat store and caches their
 * reply, mark-read and open actions. On (re)connect, the current tray is
 * re-scanned.
 */
class EzNotificationListener : NotificationListenerService() {

    private val app get() = application as EzChatApp

    override fun onListenerConnected() {
        connected = true
        app.listenerConnected.value = true
        // Process may have been killed and relaunched: catch up on whatever is
        // currently in the tray.
        val existing = runCatching { activeNotifications }.getOrNull() ?: return
        app.scope.launch {
            // Oldest first, one at a time in a single coroutine, so ingestion follows the order
            // the notifications were posted.
            for (sbn in existing.sortedBy { it.postTime }) handle(sbn)
        }
    }

    override fun onListenerDisconnected() {
        connected = false
        app.listenerConnected.value = false
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        app.scope.launch { handle(sbn) }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        // Drops actions cached under this notification's key so stale intents are not reused.
        app.replyCache.onNotificationRemoved(sbn.key)
        app.bumpCache()
    }

    private suspend fun handle(sbn: StatusBarNotification) {
        if (sbn.packageName == packageName) return // never ingest our own
        val n = sbn.notification ?: return

        val settings = app.prefs
        val isMessaging = n.category == Notification.CATEGORY_MESSAGE ||
            n.extras?.getString(Notification.EXTRA_TEMPLATE)?.contains("MessagingStyle") == true

        if (!settings.isEnabled(sbn.packageName)) {
            // Discovery mode for unfamiliar apps: remember messaging apps we
            // don't know by name, using the MessagingStyle heuristic.
            if (isMessaging && KnownApps.find(sbn.packageName) == null) {
                // If the label lookup fails, the package name is used instead.
                val label = runCatching {
                    packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(sbn.packageName, 0)
                    ).toString()
                }.getOrDefault(sbn.packageName)
                // Storage failures are ignored so discovery never throws out of handle.
                runCatching {
                    app.repo.dao.upsertSeenApp(
                        SeenAppEntity(sbn.packageName, label, System.currentTimeMillis())
                    )
                }
            }
            return
        }

        // Skip SMS apps' notifications while we are the default SMS app.
        val known = KnownApps.find(sbn.packageName)
        if (known?.isSmsApp == true && app.sms.isDefault()) return

        // Unrecognised apps only get through if the notification looks like a message.
        if (KnownApps.find(sbn.packageName) == null && !isMessaging) return
        val incoming = NotificationParser.parse(sbn.packageName, n, sbn.postTime) ?: return

        // Load and compress any photos referenced by the parser (≤720px long
        // edge, 80% JPEG). Bitmap failures must never drop the notification.
        val media = HashMap<Int, ByteArray>()
        incoming.messages.forEachIndexed { idx, m ->
            val uri = m.mediaUri
            if (m.kind == MessageKind.PHOTO && uri != null) {
                loadUri(uri)?.let { media[idx] = it }
            }
        }
        // EXTRA_PICTURE fallback: attach to the newest message.
        if (media.isEmpty()) {
            val pic = runCatching {
                n.extras?.getParcelable<Parcelable>(Notification.EXTRA_PICTURE)
            }.getOrNull()
            // Keys in media are positions in incoming.messages, so lastIndex targets the newest
            // message.
            if (pic is Bitmap) compress(pic)?.let { media[incoming.messages.lastIndex] = it }
        }

        // If ingest fails, nothing is cached for this notification and retention is not checked.
        val result = runCatching { app.repo.ingest(incoming, media) }.getOrNull() ?: return

        // Cache the notification's reply, mark-read and open actions for this thread.
        val actions = n.actions
        // One entry per thread key, so each new post overwrites the previous thread's actions.
        app.replyCache.put(
            "n:${result.threadId}",
            ReplyActionCache.Entry(
                reply = actions.handleAt(incoming.replyActionIndex),
                markRead = actions.handleAt(incoming.markReadActionIndex),
                open = n.contentIntent?.let { ActionHandle(it) },
                notificationKey = sbn.key,
                postedAt = sbn.postTime,
            )
        )
        app.bumpCache()

        maybeApplyRetention()
    }

    /**
     * Returns null when the index is null or out of range, or when the notification has no
     * actions.
     */
    private fun Array<Notification.Action>?.handleAt(index: Int?): ActionHandle? {
        if (index == null) return null
        val a = this?.getOrNull(index) ?: return null
        return ActionHandle(a.actionIntent, a.remoteInputs)
    }

    /** Applies the retention policy at most once every 6 hours. */
    private suspend fun maybeApplyRetention() {
        val s = app.prefs
        val now = System.currentTimeMillis()
        // 6 * 3_600_000 ms is 21,600,000 ms, or 6 hours. The timestamp is saved before the run, so
        // a failed run still waits the full interval before retrying.
        if (now - s.lastRetentionRun < 6 * 3_600_000L) return
        s.lastRetentionRun = now
        runCatching { app.repo.applyRetention(s.settings.value.retentionDays, now) }
    }

    private fun loadUri(uriStr: String): ByteArray? = try {
        contentResolver.openInputStream(Uri.parse(uriStr))?.use { input ->
            BitmapFactory.decodeStream(input)
        }?.let { compress(it) }
    } catch (_: Throwable) {
        null
    }

    private fun compress(bmp: Bitmap): ByteArray? = try {
        val max = 720
        // Only shrinks images, never enlarges them. For example, 1440x1080 gives a scale of 0.5
        // and becomes 720x540, while 400x300 gives a scale of 1 and stays as is.
        val scale = minOf(1f, max / maxOf(bmp.width, bmp.height).toFloat())
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true
        ) else bmp
        ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
    } catch (_: Throwable) {
        null
    }

    companion object {
        /** Whether the listener service is currently connected. */
        @Volatile
        var connected: Boolean = false
    }
}
