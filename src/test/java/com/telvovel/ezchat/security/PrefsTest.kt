/*
 * Checks Prefs against the raw shared preferences it writes: PIN hashing and checking, the lock
 * and biometric flags, and per-app switches that persist across instances.
 */
package com.telvovel.ezchat.security

import android.content.Context
import com.telvovel.ezchat.TestPhone.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    /**
     * The underlying preferences file, read directly to see what Prefs stores.
     */
    private val raw get() = app.getSharedPreferences("ezchat_settings", Context.MODE_PRIVATE)

    @Test
    fun thePinIsCheckedAgainstASaltedHashAndNoPinRefusesEverything() {
        val prefs = Prefs(app)
        // With no PIN set, even an empty PIN is refused.
        assertFalse(prefs.checkPin(""))
        prefs.setPin("1234")
        val first = raw.getString("pin_hash", null)
        assertTrue(prefs.checkPin("1234"))
        assertFalse(prefs.checkPin("1235"))
        prefs.setPin("1234")
        // Setting the same PIN again stores a different hash, so each call uses a fresh salt.
        assertNotEquals(first, raw.getString("pin_hash", null))
        assertTrue(prefs.checkPin("1234"))
    }

    @Test
    fun theLockCountsOnlyWithAStoredHashAndTurningItOffDropsBiometrics() {
        raw.edit().putBoolean("lock_enabled", true).commit()
        // A lock flag written without a stored hash is not reported as enabled.
        assertFalse(Prefs(app).settings.value.lockEnabled)
        val prefs = Prefs(app)
        prefs.setPin("9")
        prefs.setBiometric(true)
        assertTrue(prefs.settings.value.lockEnabled)
        prefs.disableLock()
        // Turning the lock off also clears biometrics.
        assertEquals(listOf(false, false), prefs.settings.value.let { listOf(it.lockEnabled, it.biometricEnabled) })
        // The PIN is dropped as well, so 9 is no longer accepted.
        assertFalse(prefs.checkPin("9"))
    }

    @Test
    fun everyKnownAppStartsEnabledAndSwitchesPersist() {
        val prefs = Prefs(app)
        assertTrue(prefs.isEnabled("org.thoughtcrime.securesms"))
        // A package outside the known list starts disabled.
        assertFalse(prefs.isEnabled("com.example.chat"))
        prefs.setAppEnabled("org.thoughtcrime.securesms", false)
        prefs.setAppEnabled("com.example.chat", true)
        // A new instance reads the switches back from storage.
        val again = Prefs(app)
        assertFalse(again.isEnabled("org.thoughtcrime.securesms"))
        assertTrue(again.isEnabled("com.example.chat"))
    }
}
