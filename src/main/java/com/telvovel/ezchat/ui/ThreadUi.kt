package com.telvovel.ezchat.ui

import com.telvovel.ezchat.core.KnownApps

data class ThreadUi(
    val key: String,
    val appPackage: String,
    val title: String,
    val snippet: String,
    val lastSender: String?,
    val timestamp: Long,
    val unread: Int,
    val isGroup: Boolean = false,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val archived: Boolean = false,
    val contentHidden: Boolean = false,
    /** For SMS threads: the peer addresses of the thread. Empty by default. */
    val smsAddresses: List<String> = emptyList(),
) {
    /** Is this an SMS/MMS thread? Derived from the thread-key prefix ("sms:"). */
    val isSms: Boolean get() = key.startsWith("sms:")

    /**
     * SMS threads always show "Texts" whatever appPackage holds; every other thread takes its
     * label from KnownApps by package.
     */
    val appLabel: String get() = if (isSms) "Texts" else KnownApps.label(appPackage)
}
