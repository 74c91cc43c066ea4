// STAND-IN for the phone's SMS/MMS store (Android's Telephony content provider, authorities "sms",
// "mms" and "mms-sms"), which Robolectric doesn't have. Only the URIs and columns that
// sms.SmsStore uses, kept in a small SQLite database; inserts, queries, updates and deletes are
// real, thread ids are allocated per recipient, MMS part bytes live in files. Tests and the
// launcher register it (install()); the app never does.
package com.telvovel.ezchat.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

class TelephonyStoreStandIn : ContentProvider() {

    private val db: SQLiteDatabase by lazy { Helper(context!!).writableDatabase }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "telephony-stand-in.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipients TEXT UNIQUE)")
            db.execSQL(
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, " +
                    "body TEXT, date INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, type INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, " +
                    "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, msg_box INTEGER, m_type INTEGER)"
            )
            db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)")
            db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT, chset INTEGER, text TEXT, _data TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    override fun onCreate() = true

    /**
     * Every URI gets a null type in this stub, unlike the phone's store, which reports a MIME type
     * for the URIs it serves.
     */
    override fun getType(uri: Uri): String? = null

    /** Table and row filter for a URI. */
    private class Target(val table: String, val where: String?, val args: Array<String>)

    private fun target(uri: Uri): Target = when (matcher.match(uri)) {
        SMS -> Target("sms", null, emptyArray())
        SMS_ID -> Target("sms", "_id = ?", arrayOf(uri.lastPathSegment!!))
        MMS -> Target("pdu", null, emptyArray())
        MMS_ID -> Target("pdu", "_id = ?", arrayOf(uri.lastPathSegment!!))
        MMS_ADDR -> Target("addr", "msg_id = ?", arrayOf(uri.pathSegments[0]))
        PART -> Target("part", null, emptyArray())
        PART_ID -> Target("part", "_id = ?", arrayOf(uri.lastPathSegment!!))
        else -> throw IllegalArgumentException("unsupported URI $uri")
    }

    private fun where(t: Target, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
        val parts = listOfNotNull(t.where, selection?.let { "($it)" })
        return (if (parts.isEmpty()) null else parts.joinToString(" AND ")) to (t.args + args.orEmpty())
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        if (matcher.match(uri) == THREAD_ID) return MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(threadFor(uri))) }
        val t = target(uri)
        val (w, a) = where(t, selection, selectionArgs)
        return db.query(t.table, projection, w, a, null, null, sortOrder)
    }

    /** The thread of these recipients, allocated on first use, one caller at a time as the phone's store does. */
    @Synchronized
    private fun threadFor(uri: Uri): Long {
        // Recipients are matched only as exact strings, sorted so that order does not matter;
        // unlike the phone's store, which compares phone numbers loosely, this stub gives
        // "+15551234" and "5551234" two different threads.
        val recipients = uri.getQueryParameters("recipient").sorted().joinToString(";")
        db.query("threads", arrayOf("_id"), "recipients = ?", arrayOf(recipients), null, null, null).use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        return db.insert("threads", null, ContentValues().apply { put("recipients", recipients) })
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        val match = matcher.match(uri)
        val result = when (match) {
            // Rows are stored exactly as given, so an SMS inserted without thread_id keeps a null
            // thread here, unlike the phone's store, which fills thread_id in from the address.
            SMS -> ContentUris.withAppendedId(uri, db.insert("sms", null, v))
            MMS -> ContentUris.withAppendedId(uri, db.insert("pdu", null, v))
            MMS_ADDR -> {
                v.put("msg_id", uri.pathSegments[0].toLong())
                ContentUris.withAppendedId(uri, db.insert("addr", null, v))
            }
            MMS_PART -> {
                v.put("mid", uri.pathSegments[0].toLong())
                val id = db.insert("part", null, v)
                if (v.getAsString("text") == null) {
                    val file = File(context!!.filesDir, "mms-parts/PART_$id").apply { parentFile?.mkdirs() }
                    db.update("part", ContentValues().apply { put("_data", file.path) }, "_id = ?", arrayOf(id.toString()))
                }
                Uri.parse("content://mms/part/$id")
            }
            else -> throw IllegalArgumentException("unsupported URI $uri")
        }
        changed()
        return result
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        val (w, a) = where(t, selection, selectionArgs)
        return db.update(t.table, values, w, a).also { if (it > 0) changed() }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // Only whole conversations can be deleted in this stub; the phone's store also deletes
        // single messages through the sms and mms URIs.
        require(matcher.match(uri) == CONVERSATION) { "unsupported URI $uri" }
        val id = arrayOf(uri.lastPathSegment!!)
        val pdus = "SELECT _id FROM pdu WHERE thread_id = ?"
        db.delete("part", "mid IN ($pdus)", id)
        db.delete("addr", "msg_id IN ($pdus)", id)
        val n = db.delete("sms", "thread_id = ?", id) + db.delete("pdu", "thread_id = ?", id)
        db.delete("threads", "_id = ?", id)
        changed()
        return n
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        require(matcher.match(uri) == PART_ID) { "unsupported URI $uri" }
        val path = db.query("part", arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment!!), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** As the real store does, every write notifies content://mms-sms/. */
    private fun changed() = context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)

    companion object {
        private const val SMS = 1
        private const val SMS_ID = 2
        private const val MMS = 3
        private const val MMS_ID = 4
        private const val MMS_ADDR = 5
        private const val MMS_PART = 6
        private const val PART = 7
        private const val PART_ID = 8
        private const val THREAD_ID = 9
        private const val CONVERSATION = 10

        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("sms", null, SMS)
            addURI("sms", "#", SMS_ID)
            addURI("mms", null, MMS)
            addURI("mms", "#", MMS_ID)
            addURI("mms", "#/addr", MMS_ADDR)
            addURI("mms", "#/part", MMS_PART)
            addURI("mms", "part", PART)
            addURI("mms", "part/#", PART_ID)
            addURI("mms-sms", "threadID", THREAD_ID)
            addURI("mms-sms", "conversations/#", CONVERSATION)
        }

        /** Registers one store under its three authorities, as the phone has it. */
        fun install() {
            Robolectric.setupContentProvider(TelephonyStoreStandIn::class.java, "sms;mms;mms-sms")
        }
    }
}
