/*
 * Builds raw carrier bytes for tests. The SMS-DELIVER PDU is assembled as a hex string and turned
 * into bytes at the end. The MMS PDUs are concatenated straight from byte arrays. The text, from
 * and uintvar helpers produce the shared pieces, and retrieveConf appends a multipart body after
 * the tx1 and sender fields it shares with notificationInd.
 */
package com.telvovel.ezchat

/** Test helper: the bytes a carrier sends — a GSM SMS-DELIVER PDU, and MMS PDUs. */
object Pdus {

    /**
     * Every two characters become one byte, so the string must hold an even number of hex digits.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** SMS-DELIVER from an international number, GSM 7-bit text (letters, digits, spaces). */
    fun smsDeliver(from: String, body: String): ByteArray {
        val digits = from.removePrefix("+")
        // Pads an odd digit count with F and swaps each pair, so 15557654321 becomes 51 55 67 45
        // 23 F1; the length written before it is the digit count, not the byte count.
        val address = digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2).joinToString("") { "${it[1]}${it[0]}" }
        val packed = StringBuilder()
        var acc = 0
        var bits = 0
        for (c in body) {
            // Packs 7-bit codes back to back, low bits first: for "hi", 0x68 and then 0x69 shifted
            // by 7 give 0x34E8, so E8 is emitted here and the leftover 34 after the loop.
            acc = acc or ((c.code and 0x7F) shl bits)
            bits += 7
            while (bits >= 8) { packed.append("%02X".format(acc and 0xFF)); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) packed.append("%02X".format(acc and 0xFF))
        // The length placed before the packed text is the character count, not the byte count.
        return hex("0004%02X91%s000062217100000000%02X%s".format(digits.length, address, body.length, packed))
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Seven bits per byte, most significant first, with the top bit set on every byte but the
     * last: 300 becomes 0x82 0x2C, and values under 128 take one byte.
     */
    private fun uintvar(n: Int): ByteArray {
        var out = bytes(n and 0x7F)
        var v = n ushr 7
        while (v > 0) { out = bytes(0x80 or (v and 0x7F)) + out; v = v ushr 7 }
        return out
    }

    /**
     * UTF-8 bytes followed by a terminating zero.
     */
    private fun text(s: String) = s.toByteArray() + 0
    /**
     * The sender value is preceded by its size, written as a single byte.
     */
    private fun from(address: String) = (bytes(0x80) + text("$address/TYPE=PLMN")).let { bytes(0x89, it.size) + it }

    fun notificationInd(from: String, location: String) =
        bytes(0x8C, 0x82, 0x98) + text("tx1") + bytes(0x8D, 0x92) + from(from) +
            bytes(0x8A, 0x80, 0x8E, 0x02, 0x10, 0x00, 0x88, 0x05, 0x81, 0x03, 0x01, 0x51, 0x80, 0x83) + text(location)

    /** m-retrieve.conf, multipart/related; each part is (well-known content type, data). */
    fun retrieveConf(from: String, vararg parts: Pair<Int, ByteArray>): ByteArray {
        var body = bytes(parts.size)
        // The part count and each content type are single bytes, and the type gets its top bit
        // set; the data length is a uintvar, so a 300-byte part is written as 0x82 0x2C.
        for ((type, data) in parts) body += bytes(1) + uintvar(data.size) + bytes(0x80 or type) + data
        return bytes(0x8C, 0x84, 0x98) + text("tx1") + bytes(0x8D, 0x92) + from(from) +
            bytes(0x85, 0x04, 0x69, 0x00, 0x00, 0x00, 0x84, 0x1B, 0xB3, 0x89) + text("application/smil") +
            bytes(0x8A) + text("<smil>") + body
    }
}
