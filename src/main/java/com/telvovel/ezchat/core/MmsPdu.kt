package com.telvovel.ezchat.core

/**
 * The MMS PDUs EzChat reads (OMA MMS encapsulation, WSP-encoded headers): the type of any PDU,
 * m-notification.ind (the WAP push that announces an MMS) and m-retrieve.conf (the downloaded
 * MMS with its parts). Pure logic over the bytes; a truncated or malformed PDU throws
 * [IllegalArgumentException].
 */
object MmsPdu {

    const val TYPE_NOTIFICATION_IND = 130
    const val TYPE_RETRIEVE_CONF = 132

    private const val CONTENT_LOCATION = 0x83
    private const val CONTENT_TYPE = 0x84
    private const val FROM = 0x89
    private const val MESSAGE_TYPE = 0x8C

    /** Well-known WSP content types (short-integer values). */
    private val wellKnownTypes = mapOf(
        0x03 to "text/plain",
        0x0C to "multipart/mixed",
        0x1D to "image/gif",
        0x1E to "image/jpeg",
        0x20 to "image/png",
        0x23 to "application/vnd.wap.multipart.mixed",
        0x33 to "application/vnd.wap.multipart.related",
    )

    data class NotificationInd(val from: String?, val contentLocation: String)

    class Part(val contentType: String, val data: ByteArray)

    class RetrieveConf(val from: String?, val parts: List<Part>)

    /** X-Mms-Message-Type, always the first header; null when the PDU doesn't start with it. */
    fun messageType(pdu: ByteArray): Int? =
        if (pdu.size >= 2 && (pdu[0].toInt() and 0xFF) == MESSAGE_TYPE) pdu[1].toInt() and 0xFF else null

    fun parseNotificationInd(pdu: ByteArray): NotificationInd {
        val r = Reader(pdu)
        val h = r.headers()
        require(messageType(pdu) == TYPE_NOTIFICATION_IND) { "not an m-notification.ind" }
        val from = h[FROM]?.let { r.pos = it; r.from() }
        r.pos = h[CONTENT_LOCATION] ?: throw IllegalArgumentException("no Content-Location")
        return NotificationInd(from, r.text())
    }

    fun parseRetrieveConf(pdu: ByteArray): RetrieveConf {
        val r = Reader(pdu)
        val h = r.headers()
        require(messageType(pdu) == TYPE_RETRIEVE_CONF) { "not an m-retrieve.conf" }
        val from = h[FROM]?.let { r.pos = it; r.from() }
        r.pos = h[CONTENT_TYPE] ?: throw IllegalArgumentException("no Content-Type")
        val type = r.contentType()
        val parts = if (type.startsWith("application/vnd.wap.multipart") || type.startsWith("multipart/")) {
            r.multipart()
        } else {
            listOf(Part(type, r.rest()))
        }
        return RetrieveConf(from, parts)
    }

    private class Reader(val b: ByteArray) {
        var pos = 0

        fun peek(): Int {
            require(pos < b.size) { "truncated PDU" }
            return b[pos].toInt() and 0xFF
        }

        fun byte(): Int = peek().also { pos++ }

        fun skip(n: Int) {
            require(n >= 0 && pos + n <= b.size) { "truncated PDU" }
            pos += n
        }

        fun bytes(n: Int): ByteArray {
            val start = pos
            skip(n)
            return b.copyOfRange(start, pos)
        }

        fun rest(): ByteArray = bytes(b.size - pos)

        fun uintvar(): Int {
            var v = 0
            repeat(5) {
                val x = byte()
                v = (v shl 7) or (x and 0x7F)
                if (x and 0x80 == 0) return v
            }
            throw IllegalArgumentException("bad uintvar")
        }

        /** Value-length: a short length (0..30), or 31 then a uintvar. */
        fun valueLength(): Int {
            val x = byte()
            require(x <= 31) { "bad value length" }
            return if (x == 31) uintvar() else x
        }

        /** Text-string: an optional quote (0x7F), then bytes up to a NUL. */
        fun text(): String {
            if (peek() == 0x7F) pos++
            val start = pos
            while (peek() != 0) pos++
            return String(b, start, pos++ - start, Charsets.UTF_8)
        }

        /** Long-integer: a short length, then that many big-endian bytes. */
        fun longInteger(): Long {
            val n = byte()
            require(n in 1..8) { "bad long integer" }
            var v = 0L
            repeat(n) { v = (v shl 8) or byte().toLong() }
            return v
        }

        /** Encoded-string-value: a text-string, or value-length, charset, text-string. */
        fun encodedString(): String {
            if (peek() > 31) return text()
            val end = valueLength() + pos
            if (peek() >= 0x80) pos++ else longInteger()
            return text().also { pos = end }
        }

        /** From: value-length, then address-present-token and the address, or insert-address-token. */
        fun from(): String? {
            val end = valueLength() + pos
            val token = byte()
            val address = if (token == 0x80) encodedString().substringBefore("/TYPE=") else null
            pos = end
            return address
        }

        /** Skips one WSP-encoded header value. */
        fun skipValue() {
            val x = peek()
            when {
                x <= 30 -> skip(1 + x)
                x == 31 -> { pos++; skip(uintvar()) }
                x < 0x80 -> text()
                else -> pos++
            }
        }

        fun contentType(): String {
            val x = peek()
            if (x >= 0x80) return wellKnown(byte())
            if (x > 31) return text()
            val end = valueLength() + pos
            val type = if (peek() >= 0x80) wellKnown(byte()) else text()
            pos = end
            return type
        }

        private fun wellKnown(x: Int) = wellKnownTypes[x and 0x7F] ?: "application/octet-stream"

        /**
         * Reads headers up to and including Content-Type (the last header; the body follows it).
         * Returns each well-known header's value offset.
         */
        fun headers(): Map<Int, Int> {
            val at = HashMap<Int, Int>()
            while (pos < b.size) {
                val field = byte()
                if (field < 0x80) {
                    // An application header: its name, then a text value.
                    pos--; text(); text(); continue
                }
                at[field] = pos
                if (field == CONTENT_TYPE) {
                    contentType()
                    return at
                }
                skipValue()
            }
            return at
        }

        fun multipart(): List<Part> {
            val count = uintvar()
            return List(count) {
                val headersLen = uintvar()
                val dataLen = uintvar()
                val headersEnd = pos + headersLen
                val type = contentType()
                pos = headersEnd
                Part(type, bytes(dataLen))
            }
        }
    }
}
