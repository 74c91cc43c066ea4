/*
 * Checks MmsPdu against PDUs built by Pdus: reading the message type, parsing a notification and a
 * retrieve-conf with its parts, and refusing cut-short or wrongly typed input with
 * IllegalArgumentException.
 */
package com.telvovel.ezchat.core

import com.telvovel.ezchat.Pdus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class MmsPduTest {

    @Test
    fun aNotificationIndGivesTheSenderWithoutItsTypeSuffixAndTheContentLocation() {
        val pdu = Pdus.notificationInd("+15557654321", "http://mmsc/abc")
        assertEquals(MmsPdu.TYPE_NOTIFICATION_IND, MmsPdu.messageType(pdu))
        // The sender is written with a /TYPE=PLMN suffix, which parsing is expected to strip.
        assertEquals(MmsPdu.NotificationInd("+15557654321", "http://mmsc/abc"), MmsPdu.parseNotificationInd(pdu))
    }

    @Test
    fun truncatedOrForeignPdusAreRefused() {
        val pdu = Pdus.notificationInd("+15557654321", "http://mmsc/abc")
        // Dropping four bytes cuts into the location and removes its terminating zero; keeping
        // only twenty bytes ends inside the sender value.
        assertThrows(IllegalArgumentException::class.java) { MmsPdu.parseNotificationInd(pdu.copyOf(pdu.size - 4)) }
        assertThrows(IllegalArgumentException::class.java) { MmsPdu.parseNotificationInd(pdu.copyOf(20)) }
        assertThrows(IllegalArgumentException::class.java) { MmsPdu.parseRetrieveConf(pdu) }
        // A lone opening byte gives null rather than an exception.
        assertNull(MmsPdu.messageType(byteArrayOf(0x8C.toByte())))
        val conf = Pdus.retrieveConf("+1555", 0x1E to ByteArray(300) { it.toByte() })
        // One byte short leaves the part with less data than its declared length of 300.
        assertThrows(IllegalArgumentException::class.java) { MmsPdu.parseRetrieveConf(conf.copyOf(conf.size - 1)) }
    }

    @Test
    fun aRetrieveConfGivesEachPartWithItsContentType() {
        val image = ByteArray(300) { it.toByte() }
        val conf = MmsPdu.parseRetrieveConf(Pdus.retrieveConf("+15557654321", 0x03 to "hi".toByteArray(), 0x1E to image))
        assertEquals("+15557654321", conf.from)
        assertEquals(listOf("text/plain", "image/jpeg"), conf.parts.map { it.contentType })
        assertArrayEquals(image, conf.parts[1].data)
    }
}
