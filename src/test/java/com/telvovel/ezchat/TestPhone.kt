package com.telvovel.ezchat

import android.Manifest
import android.app.Notification
import android.app.role.RoleManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.telvovel.ezchat.data.ChatDao
import com.telvovel.ezchat.stubs.AndroidKeyStoreStandIn
import com.telvovel.ezchat.stubs.TelephonyStoreStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Test helper: the phone's stand-ins, the app, and waiting for its background work. */
object TestPhone {

    val app: EzChatApp get() = ApplicationProvider.getApplicationContext()

    /** A fresh phone: empty key store and SMS/MMS store. */
    fun install() {
        AndroidKeyStoreStandIn.install()
        TelephonyStoreStandIn.install()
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

    fun sbn(pkg: String, n: Notification, postTime: Long, id: Int = 1) = StatusBarNotification(
        pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, postTime,
    )
}
