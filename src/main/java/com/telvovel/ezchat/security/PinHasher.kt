/*
 * Derives a 32-byte (256-bit) PIN hash using PBKDF2 with HMAC-SHA256 and 120,000 iterations, so
 * the same pin and salt give the same bytes.
 */
package com.telvovel.ezchat.security

import java.security.spec.KeySpec

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinHasher {
    fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec: KeySpec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
}
