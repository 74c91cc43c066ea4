package com.telvovel.ezchat.sms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import com.telvovel.ezchat.core.MmsPdu
import java.io.File

/**
 * Downloads an MMS from its M-Notification.ind through [SmsManager] and reports
 * completion to [MmsDownloadedReceiver] with the file path, sender and content
 * location as extras.
 */
object MmsDownloader {

    /**
     * The file is created under cacheDir/mms and must be exposed by the "<package>.mmsfiles"
     * FileProvider authority, or getUriForFile throws.
     */
    fun download(context: Context, ind: MmsPdu.NotificationInd, subId: Int) {
        val dir = File(context.cacheDir, "mms").apply { mkdirs() }
        // nanoTime keeps each download's file name distinct, which also keeps its PendingIntent
        // request code distinct.
        val file = File(dir, "dl-${System.nanoTime()}.pdu")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.mmsfiles", file)

        // The system MMS/phone apps write the downloaded PDU here; they need
        // permission to touch our file provider.
        listOf("com.android.phone", "com.android.mms.service").forEach { pkg ->
            runCatching {
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
        }

        val done = Intent(context, MmsDownloadedReceiver::class.java)
            .putExtra(EXTRA_FILE, file.absolutePath)
            .putExtra(EXTRA_FROM, ind.from)
            .putExtra(EXTRA_LOCATION, ind.contentLocation)
        // A distinct request code per file stops FLAG_UPDATE_CURRENT from overwriting another
        // pending download's extras.
        val pending = PendingIntent.getBroadcast(
            context,
            file.name.hashCode(),
            done,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // subId is -1 when the push carried no subscription; that case and pre-S devices use
        // SmsSender's manager.
        val sm = if (subId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subId)
        } else {
            SmsSender.smsManager(context)
        }
        // Any exception is swallowed and download() returns normally.
        runCatching {
            sm.downloadMultimediaMessage(context, ind.contentLocation, uri, null, pending)
        }
    }

    const val EXTRA_FILE = "file"
    const val EXTRA_FROM = "from"
    const val EXTRA_LOCATION = "location"
}
