/*
 * Stores app settings and the lock PIN in private SharedPreferences and publishes them as an
 * immutable Settings snapshot in a StateFlow. Most setters write through edit, which re-reads
 * every key so collectors get a fresh snapshot; the PIN is stored only as a salted hash in hex.
 */
package com.telvovel.ezchat.security

import android.content.Context
import android.content.SharedPreferences

import com.telvovel.ezchat.core.KnownApps

import java.security.SecureRandom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("ezchat_settings", Context.MODE_PRIVATE)
    /**
     * read() uses sp here, so sp must stay declared above this field.
     */
    private val _settings = MutableStateFlow(read())
    val settings: StateFlow<Settings> = _settings.asStateFlow()

    private fun read() = Settings(
        onboardingDone = sp.getBoolean("onboarding_done", false),
        enabledApps = sp.getStringSet("enabled_apps", null)?.toSet() ?: KnownApps.defaultEnabled(),
        retentionDays = sp.getInt("retention_days", 0),
        lockEnabled = sp.getBoolean("lock_enabled", false) && sp.contains("pin_hash"),
        biometricEnabled = sp.getBoolean("biometric", false),
    )

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // apply() updates the in-memory values at once, so the read() below already sees the
        // change.
        sp.edit().apply(block).apply()
        _settings.value = read()
    }

    fun setOnboardingDone(v: Boolean) = edit { putBoolean("onboarding_done", v) }

    fun setAppEnabled(pkg: String, on: Boolean) {
        val set = settings.value.enabledApps.toMutableSet()
        if (on) set.add(pkg) else set.remove(pkg)
        edit { putStringSet("enabled_apps", set) }
    }

    fun isEnabled(pkg: String) = pkg in settings.value.enabledApps

    fun setRetentionDays(d: Int) = edit { putInt("retention_days", d) }

    fun setBiometric(v: Boolean) = edit { putBoolean("biometric", v) }

    fun setPin(pin: String) {
        // A new random 16-byte salt on each call means the same PIN stored twice gives different
        // hashes.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        edit {
            putString("pin_salt", salt.toHex())
            putString("pin_hash", PinHasher.hash(pin, salt).toHex())
            putBoolean("lock_enabled", true)
        }
    }

    fun disableLock() = edit {
        // Biometric is cleared with the PIN, so re-enabling the lock starts with it off.
        remove("pin_hash"); remove("pin_salt")
        putBoolean("lock_enabled", false); putBoolean("biometric", false)
    }

    fun checkPin(pin: String): Boolean {
        // Returns false when no PIN was set; otherwise it rehashes with the stored salt and
        // compares the hex strings.
        val salt = sp.getString("pin_salt", null)?.fromHex() ?: return false
        val stored = sp.getString("pin_hash", null) ?: return false
        return PinHasher.hash(pin, salt).toHex() == stored
    }

    // timestamp of the last retention run
    var lastRetentionRun: Long
        get() = sp.getLong("last_retention", 0L)
        set(v) = sp.edit().putLong("last_retention", v).apply()

    // delete every setting and publish the defaults again
    fun clearAll() {
        // This also removes the PIN salt and hash, so afterwards checkPin returns false.
        sp.edit().clear().apply()
        _settings.value = read()
    }
}
