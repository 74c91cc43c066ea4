package com.telvovel.ezchat.sms

import android.Manifest
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Telephony
import androidx.core.content.ContextCompat
import com.telvovel.ezchat.core.MessageKind
import com.telvovel.ezchat.core.MmsPdu
import com.telvovel.ezchat.core.Text

/**
 * The phone's SMS/MMS store (the Telephony provider), as EzChat reads and writes it while it is
 * the default texting app. MMS dates are stored in seconds, SMS dates in milliseconds.
 */
class SmsStore(private val context: Context) {

    private val cr get() = context.contentResolver

    /** One stored message with the thread it belongs to and whether it is an unread incoming one. */
    private class Row(val threadId: Long, val unread: Boolean, val message: SmsMessage)

    /** Whether EzChat holds the default-SMS role. */
    fun isDefault(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_SMS)
        } else {
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }

    /** Whether the store can be read: EzChat is the default app and holds the SMS permission the role grants. */
    fun active(): Boolean = isDefault() &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

    /** Every text thread, built from its messages; the newest message gives the snippet and date. */
    fun threads(): List<SmsThread> =
        (smsRows(null, null) + mmsRows(null, null)).groupBy { it.threadId }.map { (id, rows) ->
            val last = rows.maxBy { it.message.dateMs }.message
            val addresses = rows.mapNotNull { it.message.address }.distinct()
            SmsThread(
                id = id,
                addresses = addresses,
                name = addresses.joinToString { contactName(it) ?: it },
                snippet = last.body.ifBlank { if (last.imageUris.isNotEmpty()) Text.placeholder(MessageKind.PHOTO) else "" },
                dateMs = last.dateMs,
                unread = rows.count { it.unread },
            )
        }

    /** The thread's messages, oldest first. */
    fun messages(threadId: Long): List<SmsMessage> {
        val args = arrayOf(threadId.toString())
        return (smsRows("${Telephony.Sms.THREAD_ID} = ?", args) + mmsRows("${Telephony.Mms.THREAD_ID} = ?", args))
            .map { it.message }.sortedBy { it.dateMs }
    }

    /** Ids of the threads with a message whose text contains [q]. */
    fun searchThreadIds(q: String): List<Long> {
        val sms = smsRows("${Telephony.Sms.BODY} LIKE ?", arrayOf("%$q%"))
        val mms = mmsRows(null, null).filter { it.message.body.contains(q, ignoreCase = true) }
        return (sms + mms).map { it.threadId }.distinct()
    }

    fun markRead(threadId: Long) {
        val values = ContentValues().apply { put(Telephony.Sms.READ, 1); put(Telephony.Sms.SEEN, 1) }
        val where = "${Telephony.Sms.THREAD_ID} = ? AND ${Telephony.Sms.READ} = 0"
        cr.update(Telephony.Sms.CONTENT_URI, values, where, arrayOf(threadId.toString()))
        cr.update(Telephony.Mms.CONTENT_URI, values, where, arrayOf(threadId.toString()))
    }

    /** Deletes the threads with all their SMS and MMS. */
    fun deleteThreads(ids: List<Long>) {
        ids.forEach { cr.delete(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, it), null, null) }
    }

    /** The store's thread for [address], made when there is none yet. */
    fun threadIdFor(address: String): Long = Telephony.Threads.getOrCreateThreadId(context, address)

    /** The contact's name for a phone number; null when there is none or contacts can't be read. */
    fun contactName(address: String): String? = runCatching {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address))
        cr.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()

    /** Writes a message being sent (OUTBOX); returns its row, or null when the store refused it. */
    fun insertOutgoing(address: String, text: String, now: Long): Uri? =
        cr.insert(Telephony.Sms.CONTENT_URI, smsValues(address, text, now, Telephony.Sms.MESSAGE_TYPE_OUTBOX))

    /** Stores an arrived SMS as unread; returns its thread id. */
    fun insertIncoming(address: String, body: String, now: Long): Long {
        val values = smsValues(address, body, now, Telephony.Sms.MESSAGE_TYPE_INBOX)
        cr.insert(Telephony.Sms.CONTENT_URI, values)
        return values.getAsLong(Telephony.Sms.THREAD_ID)
    }

    /** Stores an arrived MMS with its text and image parts as unread; returns its thread id. */
    fun insertMms(from: String, text: String, images: List<MmsPdu.Part>, now: Long): Long {
        val threadId = threadIdFor(from)
        val mms = cr.insert(Telephony.Mms.CONTENT_URI, ContentValues().apply {
            put(Telephony.Mms.THREAD_ID, threadId)
            put(Telephony.Mms.DATE, now / 1000)
            put(Telephony.Mms.READ, 0)
            put(Telephony.Mms.SEEN, 0)
            put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_INBOX)
            put(Telephony.Mms.MESSAGE_TYPE, MmsPdu.TYPE_RETRIEVE_CONF)
        }) ?: return threadId
        val id = ContentUris.parseId(mms)
        cr.insert(Uri.withAppendedPath(mms, "addr"), ContentValues().apply {
            put(Telephony.Mms.Addr.ADDRESS, from)
            put(Telephony.Mms.Addr.TYPE, ADDR_FROM)
            put(Telephony.Mms.Addr.CHARSET, CHARSET_UTF8)
            put(Telephony.Mms.Addr.MSG_ID, id)
        })
        val parts = Uri.withAppendedPath(mms, "part")
        if (text.isNotBlank()) cr.insert(parts, ContentValues().apply {
            put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain")
            put(Telephony.Mms.Part.CHARSET, CHARSET_UTF8)
            put(Telephony.Mms.Part.TEXT, text)
        })
        images.forEach { image ->
            val part = cr.insert(parts, ContentValues().apply { put(Telephony.Mms.Part.CONTENT_TYPE, image.contentType) })
            part?.let { cr.openOutputStream(it)?.use { out -> out.write(image.data) } }
        }
        return threadId
    }

    fun setType(uri: Uri, type: Int) {
        cr.update(uri, ContentValues().apply { put(Telephony.Sms.TYPE, type) }, null, null)
    }

    fun typeOf(uri: Uri): Int? =
        cr.query(uri, arrayOf(Telephony.Sms.TYPE), null, null, null)?.use { if (it.moveToFirst()) it.getInt(0) else null }

    private fun smsValues(address: String, body: String, now: Long, type: Int) = ContentValues().apply {
        put(Telephony.Sms.THREAD_ID, threadIdFor(address))
        put(Telephony.Sms.ADDRESS, address)
        put(Telephony.Sms.BODY, body)
        put(Telephony.Sms.DATE, now)
        val incoming = type == Telephony.Sms.MESSAGE_TYPE_INBOX
        put(Telephony.Sms.READ, if (incoming) 0 else 1)
        put(Telephony.Sms.SEEN, if (incoming) 0 else 1)
        put(Telephony.Sms.TYPE, type)
    }

    private fun smsRows(selection: String?, args: Array<String>?): List<Row> {
        val projection = arrayOf(
            Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
            Telephony.Sms.DATE, Telephony.Sms.READ, Telephony.Sms.TYPE,
        )
        val rows = ArrayList<Row>()
        cr.query(Telephony.Sms.CONTENT_URI, projection, selection, args, null)?.use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(6)
                val incoming = type == Telephony.Sms.MESSAGE_TYPE_INBOX
                rows += Row(
                    c.getLong(1), incoming && c.getInt(5) == 0,
                    SmsMessage(
                        id = c.getLong(0), isMms = false, address = c.getString(2),
                        body = c.getString(3).orEmpty(), dateMs = c.getLong(4), outgoing = !incoming,
                        failed = type == Telephony.Sms.MESSAGE_TYPE_FAILED,
                        pending = type == Telephony.Sms.MESSAGE_TYPE_OUTBOX || type == Telephony.Sms.MESSAGE_TYPE_QUEUED,
                    ),
                )
            }
        }
        return rows
    }

    private fun mmsRows(selection: String?, args: Array<String>?): List<Row> {
        val projection = arrayOf(Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE, Telephony.Mms.READ, Telephony.Mms.MESSAGE_BOX)
        val rows = ArrayList<Row>()
        cr.query(Telephony.Mms.CONTENT_URI, projection, selection, args, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val incoming = c.getInt(4) == Telephony.Mms.MESSAGE_BOX_INBOX
                val text = StringBuilder()
                val images = ArrayList<Uri>()
                val partsUri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, "part")
                val partColumns = arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT)
                cr.query(partsUri, partColumns, "${Telephony.Mms.Part.MSG_ID} = ?", arrayOf(id.toString()), null)?.use { p ->
                    while (p.moveToNext()) {
                        val type = p.getString(1).orEmpty()
                        if (type.startsWith("image/")) images += ContentUris.withAppendedId(partsUri, p.getLong(0))
                        if (type == "text/plain") text.append(p.getString(2).orEmpty())
                    }
                }
                // Incoming: the sender (From); sent: the first recipient (To).
                val addrType = if (incoming) ADDR_FROM else ADDR_TO
                val address = cr.query(
                    Uri.withAppendedPath(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id), "addr"),
                    arrayOf(Telephony.Mms.Addr.ADDRESS), "${Telephony.Mms.Addr.TYPE} = ?", arrayOf(addrType.toString()), null,
                )?.use { if (it.moveToFirst()) it.getString(0) else null }
                rows += Row(
                    c.getLong(1), incoming && c.getInt(3) == 0,
                    SmsMessage(
                        id = id, isMms = true, address = address, body = text.toString(),
                        dateMs = c.getLong(2) * 1000, outgoing = !incoming,
                        failed = c.getInt(4) == Telephony.Mms.MESSAGE_BOX_FAILED,
                        pending = c.getInt(4) == Telephony.Mms.MESSAGE_BOX_OUTBOX,
                        imageUris = images,
                    ),
                )
            }
        }
        return rows
    }

    private companion object {
        /** PduHeaders FROM and TO, as the addr table's type column holds them. */
        const val ADDR_FROM = 0x89
        const val ADDR_TO = 0x97
        /** MIBenum of UTF-8. */
        const val CHARSET_UTF8 = 106
    }
}
