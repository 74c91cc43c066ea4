package com.telvovel.ezchat.notif

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import com.telvovel.ezchat.EzChatApp
import com.telvovel.ezchat.core.KnownApps
import com.telvovel.ezchat.core.ReplyActionCache

/**
 * Direct actions on a conversation.
 *
 *  - Reply goes out directly by invoking the cached per-thread PendingIntent +
 *    RemoteInput from this app's process.
 *  - markRead fires the source's own mark-as-read action.
 *  - openInApp opens the source app's conversation, falling back to the app's
 *    launcher intent.
 */
object NotificationActions {

    enum class ReplyResult {
        /** The intent was fired. Actual delivery depends on the source app's send. */
        SENT,
        /** No usable reply action is cached for this thread. */
        NO_ACTION,
        /** A reply action existed but has since been cancelled. */
        ACTION_GONE,
    }

    /** On API 34+, allow the PendingIntent send to start activities from the background. */
    private fun bal(): Bundle? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
                .toBundle()
        } else {
            null
        }

    /** Send [text] as an inline reply to the thread. Works only while the action is still in this process's cache. */
    fun reply(context: Context, threadKey: String, text: String): ReplyResult {
        val app = context.applicationContext as EzChatApp
        val action = app.replyCache.get(threadKey)?.reply ?: return ReplyResult.NO_ACTION
        // A reply action without RemoteInputs cannot carry text, so it counts as no action.
        val inputs = action.remoteInputs ?: return ReplyResult.NO_ACTION

        // NEW_TASK lets the reply intent start an activity when sent from a non-activity context;
        // the fill-in's flags merge into the cached intent.
        val fillIn = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val results = Bundle().apply {
            // Every RemoteInput gets the same text under its own result key.
            inputs.forEach { putCharSequence(it.resultKey, text) }
        }
        RemoteInput.addResultsToIntent(inputs, fillIn, results)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Mark the input as free-form typed text.
            RemoteInput.setResultsSource(fillIn, RemoteInput.SOURCE_FREE_FORM_INPUT)
        }

        return try {
            action.intent.send(context, 0, fillIn, null, null, null, null)
            ReplyResult.SENT
        } catch (e: PendingIntent.CanceledException) {
            // A cancelled intent fails on every later send, so the thread's cached reply is marked
            // gone before reporting ACTION_GONE.
            app.replyCache.replyGone(threadKey)
            app.bumpCache()
            ReplyResult.ACTION_GONE
        }
    }

    /**
     * Fire the source app's own mark-as-read action for the thread, if it carries
     * one. Best-effort and independent of a RemoteInput being present. Returns
     * whether a mark-read action was found and fired (never throws).
     */
    fun markRead(context: Context, threadKey: String): Boolean {
        val app = context.applicationContext as EzChatApp
        val action = app.replyCache.get(threadKey)?.markRead ?: return false
        return try {
            // Mark-read takes no input, so no fill-in intent is passed.
            action.intent.send(context, 0, null, null, null, null, null)
            true
        } catch (e: PendingIntent.CanceledException) {
            false
        }
    }

    /** Open the source app's conversation (best-effort). Returns false if neither path worked. */
    fun openInApp(context: Context, threadKey: String, pkg: String): Boolean {
        val app = context.applicationContext as EzChatApp
        val action = app.replyCache.get(threadKey)?.open
        if (action != null) {
            try {
                // Only the open path passes background-start options, because it is the one meant
                // to bring up an activity.
                action.intent.send(context, 0, null, null, null, null, bal())
                return true
            } catch (e: PendingIntent.CanceledException) {
                // fall through to the launcher-intent fallback
            }
        }
        // Reached when there is no cached open action or it was cancelled. A package with no
        // launcher activity gives null, hence false.
        val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        // The application context is not an activity, so NEW_TASK is required.
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** Convenience: friendly label for a source app package. */
    fun appLabel(pkg: String): String = KnownApps.label(pkg)
}
