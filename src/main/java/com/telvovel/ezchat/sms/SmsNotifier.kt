/*
 * Posts one heads-up notification per SMS thread for a newly arrived message, unless the thread is
 * muted or notification permission is missing on Android 13+. notifyIncoming reads the thread's
 * preference and the app settings, ensures the channel exists, then builds a messaging-style
 * notification with open, reply and mark-read intents. Both notify and cancel address it by the
 * tag from tag() plus the fixed id 1, so they must keep using the same pair.
 */
package com.telvovel.ezchat.sms

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.telvovel.ezchat.EzChatApp
import com.telvovel.ezchat.R
import com.telvovel.ezchat.data.SmsPrefEntity
import com.telvovel.ezchat.ui.MainActivity

/**
 * Notifications for incoming SMS/MMS events.
 *
 * Respects per-thread mute (from [SmsPrefEntity]), honors the app's lock toggle (hides body text
 * when locked), and tags by `sms:<threadId>` so each conversation gets its own notification.
 */
object SmsNotifier {

    /**
     * Channel id shared by ensureChannel and the notification builder; the two must match or the
     * post targets a missing channel.
     */
    const val CHANNEL = "texts"
    /**
     * Action strings and extras below are what the reply and mark-read broadcasts carry to
     * SmsNotificationActionReceiver.
     */
    const val ACTION_REPLY = "com.telvovel.ezchat.REPLY_SMS"
    const val ACTION_MARK_READ = "com.telvovel.ezchat.MARK_READ_SMS"
    const val KEY_REPLY = "reply"
    const val EXTRA_THREAD = "thread"
    const val EXTRA_ADDRESS = "address"

    /**
     * Creates the channel only when absent, so calling it before every post is harmless.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, "Texts", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Incoming SMS/MMS while EzChat is your default texting app"
                },
            )
        }
    }

    /** Show/update a notification for a newly-arrived message in [threadId]. */
    suspend fun notifyIncoming(
        context: Context,
        threadId: Long,
        address: String,
        name: String?,
        body: String,
        now: Long,
    ) {
        // Throws ClassCastException if the application object is not EzChatApp.
        val app = context.applicationContext as EzChatApp

        // Per-thread mute check.
        val smsPref = runCatching { app.repo.dao.smsPref(threadId) }.getOrNull()
        // A failed lookup gives null, so errors count as not muted and the notification still
        // shows.
        if (smsPref?.muted == true) return

        // Permission check (Android 13+)
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) return

        // Below, the && means the permission result only matters on API 33+.
        ensureChannel(context)

        val settings = app.prefs.settings.value
        val locked = settings.lockEnabled

        val sender = Person.Builder().setName(name ?: address).setKey(address).build()
        val me = Person.Builder().setName("You").build()
        // With the lock toggle on, only "New text" reaches the notification, never the message
        // text.
        val shownBody = if (locked) "New text" else body

        val style = NotificationCompat.MessagingStyle(me)
            .addMessage(shownBody, now, sender)

        // Request code threadId.toInt() keeps the low 32 bits (e.g. 4294967297 becomes 1); the
        // three PendingIntents share it but differ by component or action, so they stay distinct.
        val openIntent = PendingIntent.getActivity(
            context, threadId.toInt(),
            Intent(context, MainActivity::class.java).apply {
                putExtra("open_thread", "sms:$threadId")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Reply action (Direct Reply via RemoteInput)
        val replyPi = PendingIntent.getBroadcast(
            context, threadId.toInt(),
            Intent(context, SmsNotificationActionReceiver::class.java)
                .setAction(ACTION_REPLY)
                .putExtra(EXTRA_THREAD, threadId)
                .putExtra(EXTRA_ADDRESS, address),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Immutable because, unlike the reply intent, nothing is filled in by the system.
        val markReadPi = PendingIntent.getBroadcast(
            context, threadId.toInt(),
            Intent(context, SmsNotificationActionReceiver::class.java)
                .setAction(ACTION_MARK_READ)
                .putExtra(EXTRA_THREAD, threadId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The RemoteInput key KEY_REPLY is how the receiver finds the typed text; replyPi is
        // mutable so the system can add it.
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_stat_ezchat, "Reply", replyPi)
            .addRemoteInput(RemoteInput.Builder(KEY_REPLY).setLabel("Reply").build())
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setAllowGeneratedReplies(false)
            .build()

        val markReadAction = NotificationCompat.Action.Builder(R.drawable.ic_stat_ezchat, "Mark read", markReadPi)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()

        // VISIBILITY_PRIVATE hides the content on a secure lock screen; auto-cancel removes it
        // when tapped.
        val notif = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ezchat)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(replyAction)
            .addAction(markReadAction)
            .build()

        // Swallows any exception from posting, so a failure here is silent.
        runCatching {
            // Same tag and id per thread, so a new message replaces the earlier notification; the
            // style holds only this message.
            NotificationManagerCompat.from(context).notify(tag(threadId), 1, notif)
        }
    }

    /**
     * Must use the same tag and id as notifyIncoming to remove its notification.
     */
    fun cancel(context: Context, threadId: Long) {
        NotificationManagerCompat.from(context).cancel(tag(threadId), 1)
    }

    /**
     * Same "sms:<id>" form as the open_thread extra.
     */
    private fun tag(threadId: Long) = "sms:$threadId"
}
