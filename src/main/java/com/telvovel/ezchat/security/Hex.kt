/*
 * Converts byte arrays to lowercase two-digit hex text and back.
 */
package com.telvovel.ezchat.security

internal fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
internal fun String.fromHex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
