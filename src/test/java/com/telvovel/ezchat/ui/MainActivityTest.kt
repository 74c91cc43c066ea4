/*
 * Tests MainActivity's app-level screens: onboarding, settings, the PIN and biometric app lock,
 * and starting a new text by number. Each test begins with TestPhone.install() alone, so
 * onboarding shows unless the test marks it done. click scrolls lazy content to its target first,
 * shown waits for text, and secure reads FLAG_SECURE off the window. Several tests launch the
 * activity more than once to check what app.prefs keeps between launches.
 */
package com.telvovel.ezchat.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezchat.TestPhone
import com.telvovel.ezchat.TestPhone.app
import com.telvovel.ezchat.TestPhone.dao
import com.telvovel.ezchat.TestPhone.dm
import com.telvovel.ezchat.TestPhone.sbn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

// No size qualifiers where a dialog holds a text field: Robolectric then never idles (its issue 8460).
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Only the phone is installed here. Unlike the other UI tests, neither the SMS role nor
     * finished onboarding is set up front.
     */
    @Before fun phone() = TestPhone.install()

    /** Scrolls [text] into view (lazy lists compose only what shows) and clicks it. */
    private fun click(text: String) {
        // No node with the text means the lazy list has not composed it yet, so the first
        // scrollable node is scrolled until it does.
        if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        }
        // Any failure of performScrollTo is ignored, so nodes that are not inside a scrollable
        // container can still be clicked.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun shown(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun secure(s: ActivityScenario<MainActivity>): Boolean {
        var flags = 0
        // onActivity runs the block on the main thread and returns after it, so flags is set
        // before it is read.
        s.onActivity { flags = it.window.attributes.flags }
        // In Kotlin, the infix call and binds tighter than !=, so this tests whether (flags and
        // FLAG_SECURE) is not 0.
        return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    }

    @Test
    fun onboardingWalksEveryStepOnceAndNotNowLeavesItUnfinished() {
        launch().use { s ->
            click("Not now")
            // "Not now" finishes the activity and leaves onboardingDone false.
            s.onActivity { assertTrue(it.isFinishing) }
        }
        assertFalse(app.prefs.settings.value.onboardingDone)
        launch().use { s ->
            click("I understand — continue")
            click("Open notification access settings")
            // The notification access step starts the system's notification listener settings
            // screen.
            s.onActivity { assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(it).nextStartedActivity.action) }
            click("Skip for now")
            click("Set EzChat as default texting app")
            s.onActivity { a ->
                val request = shadowOf(a).nextStartedActivityForResult
                // Playing the system's role dialog, the test grants the role first and then
                // returns RESULT_OK to the request the app started for result, so the role is held
                // when the app checks.
                TestPhone.holdSmsRole()
                shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent())
            }
            shown("EzChat is your default texting app")
            click("Next")
            // This step shows the first of the honestLimits texts.
            shown(honestLimits.first())
            click("Finish setup")
            shown("No messages yet")
        }
        // A fresh launch goes straight to the empty inbox, which shows that finishing setup stored
        // onboardingDone.
        launch().use { shown("No messages yet") }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun settingsShowRealStatusAndApplyAppsRetentionAndDeleteAll() {
        app.prefs.setOnboardingDone(true)
        val now = System.currentTimeMillis()
        // Ann's message is 10 × 86,400,000 ms old, ten days, while Bob's is current, so only Ann's
        // falls outside a 7-day retention.
        TestPhone.post(
            sbn("com.whatsapp", dm("Ann", "last week", now - 10 * 86_400_000L), now - 10 * 86_400_000L, 1),
            sbn("org.thoughtcrime.securesms", dm("Bob", "today", now), now, 2),
        )
        launch().use { s ->
            compose.onNodeWithContentDescription("Settings").performClick()
            shown("Off — nothing new is captured")
            shown("Optional — texts come in through notifications")
            // The listener is enabled in the secure setting, and the activity is taken down to
            // STARTED and back to RESUMED so the settings screen shows the new status.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                "${app.packageName}/com.telvovel.ezchat.notif.EzNotificationListener")
            s.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            shown("On — new app messages are captured")

            click("Telegram (not installed)")
            // Tapping the Telegram row disables Telegram, so the listener below must drop Cy's
            // post and store only Dee's Signal post.
            TestPhone.await("telegram off") { !app.prefs.isEnabled("org.telegram.messenger") }
            val listener = Robolectric.buildService(com.telvovel.ezchat.notif.EzNotificationListener::class.java).create().get()
            listener.onNotificationPosted(sbn("org.telegram.messenger", dm("Cy", "skipped", now), now, 3))
            listener.onNotificationPosted(sbn("org.thoughtcrime.securesms", dm("Dee", "kept", now), now, 4))
            TestPhone.await("Dee stored") { dao { threads() }.any { it.title == "Dee" } }

            click("After 7 days")
            // Retention deletes Ann's ten-day-old message, reported as 1, and her thread with it,
            // leaving Bob and Dee.
            shown("Deleted 1 older messages")
            assertEquals(setOf("Bob", "Dee"), dao { threads() }.map { it.title }.toSet())

            click("Limits")
            shown(honestLimits.last())
            click("OK")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("EzChat 0.1.0 · Sample Software"))
            click("Delete all")
            // "Delete all" asks for confirmation, and its Delete button empties the store.
            click("Delete")
            TestPhone.await("wiped") { dao { threads() }.isEmpty() }
        }
    }

    @Test
    fun theAppLockAsksForThePinRefusesAWrongOneAndKeepsTheWindowSecure() {
        app.prefs.setOnboardingDone(true)
        launch().use { s ->
            assertFalse(secure(s))
            compose.onNodeWithContentDescription("Settings").performClick()
            click("App lock")
            compose.onNode(hasSetTextAction()).performTextInput("1234")
            click("Turn on")
            TestPhone.await("locked") { app.prefs.settings.value.lockEnabled }
            // Turning the lock on with PIN 1234 adds FLAG_SECURE to the window that is already
            // open.
            assertTrue(secure(s))
        }
        launch().use { s ->
            shown("EzChat is locked")
            assertTrue(secure(s))
            compose.onNode(hasSetTextAction()).performTextInput("0000")
            click("Unlock")
            // The wrong PIN 0000 is refused and the lock screen stays up.
            shown("Wrong PIN")
            compose.onNode(hasSetTextAction()).performTextInput("1234")
            click("Unlock")
            compose.onNodeWithContentDescription("Settings").performClick()
            click("App lock")
            TestPhone.await("unlocked") { !app.prefs.settings.value.lockEnabled }
            // Turning App lock off in settings after unlocking clears FLAG_SECURE from the open
            // window.
            assertFalse(secure(s))
        }
        // The next launch has no lock screen.
        launch().use { shown("No messages yet") }
    }

    @Test
    fun newMessageAsksForANumberAndOpensItsTextThread() {
        TestPhone.holdSmsRole()
        app.prefs.setOnboardingDone(true)
        launch().use {
            compose.onNodeWithContentDescription("New message").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("5550177")
            click("Open")
            shown("Text message") // the number dialog holds 5550177 too, so the thread view is awaited first
            compose.onNodeWithText("5550177").assertExists()
        }
    }

    @Test
    fun biometricUnlockOpensTheApp() {
        // The shadow BiometricManager is told that authentication is possible.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(true)
        app.prefs.setOnboardingDone(true)
        app.prefs.setPin("1234")
        // A PIN and biometric unlock are set straight in prefs, so the launch starts locked.
        app.prefs.setBiometric(true)
        launch().use {
            click("Use fingerprint or face")
            // This completes the current BiometricPrompt session as a success, after which the
            // lock gives way to the empty inbox.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            shown("No messages yet")
        }
    }
}
