package com.telvovel.ezchat

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.app.role.RoleManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezchat.data.ChatDao
import com.telvovel.ezchat.notif.EzNotificationListener
import com.telvovel.ezchat.stubs.AndroidKeyStoreStandIn
import com.telvovel.ezchat.stubs.TelephonyStoreStandIn
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Test helper: the phone's stand-ins, the app, and waiting for its background work. */
object TestPhone {

    val app: EzChatApp get() = ApplicationProvider.getApplicationContext()

    /** A fresh phone: empty key store and SMS/MMS store. */
    fun install() {
        // lifecycle keeps the first Application in a static factory; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStandIn.install()
        TelephonyStoreStandIn.install()
        simCard()
    }

    /**
     * The phone's SMS service ("isms"), which SmsManager asks for the SIM to send from: one SIM,
     * subscription 1. What is sent or downloaded is recorded by Robolectric's ShadowSmsManager.
     */
    private fun simCard() {
        val iSms = Class.forName("com.android.internal.telephony.ISms")
        val binder = Binder()
        val service = Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("isms", iSms as Class<IInterface>, service as IInterface)
    }

    /** As a user granting the default-SMS role: the role and the permissions it brings. */
    fun holdSmsRole() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /** Runs the main looper and waits (real time) until [done] holds. */
    fun await(what: String = "condition", done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun <T> dao(block: suspend ChatDao.() -> T): T = runBlocking { app.repo.dao.block() }

    fun messages(threadId: Long) = runBlocking { app.repo.dao.messagesFlow(threadId).first() }

    fun seenApps() = runBlocking { app.repo.dao.seenAppsFlow().first() }

    /** A chat app's direct-message notification, with the reply and mark-read actions given. */
    fun dm(sender: String, text: String, at: Long, reply: PendingIntent? = null, markRead: PendingIntent? = null): Notification {
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Me").setKey("me").build())
            .addMessage(text, at, Person.Builder().setName(sender).setKey(sender).build())
        val b = NotificationCompat.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info).setStyle(style)
            .setContentIntent(broadcast("test.OPEN.$sender"))
        reply?.let {
            b.addAction(NotificationCompat.Action.Builder(0, "Reply", it).addRemoteInput(RemoteInput.Builder("text").build())
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).build())
        }
        markRead?.let { b.addAction(NotificationCompat.Action.Builder(0, "Mark as read", it).build()) }
        return b.build()
    }

    fun broadcast(action: String): PendingIntent =
        PendingIntent.getBroadcast(app, action.hashCode(), Intent(action), PendingIntent.FLAG_MUTABLE)

    /** Posts notifications as Android does, through a listener service, and waits until all are stored. */
    fun post(vararg posts: StatusBarNotification) {
        val listener = Robolectric.buildService(EzNotificationListener::class.java).create().get()
        val before = dao { threads() }.sumOf { messages(it.id).size }
        posts.forEach { listener.onNotificationPosted(it) }
        await("posted") { dao { threads() }.sumOf { messages(it.id).size } >= before + posts.size && app.replyCache.keys().size >= dao { threads() }.size }
    }

    fun sbn(pkg: String, n: Notification, postTime: Long, id: Int = 1) = StatusBarNotification(
        pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, postTime,
    )
}
