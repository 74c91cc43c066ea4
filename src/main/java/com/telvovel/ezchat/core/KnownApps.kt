/*
 * Maps package names to display metadata for supported messaging apps. For unknown apps it derives
 * a label, badge and color from the package name. byPackage indexes the list once, and the lookups
 * go through it. defaultEnabled returns every listed package.
 */
package com.telvovel.ezchat.core

import java.util.Locale

/**
 * App registry.
 */
object KnownApps {

    /**
     * This identifier is not an entry in all, so the lookups treat it like an unknown app and use
     * their fallbacks.
     */
    const val SMS = "ezchat.sms"

    val all = listOf(
        KnownApp("com.whatsapp", "WhatsApp", "WA", 0xFF16A34AL,
            limits = "Text arrives in notifications. Photos/voice notes show as a placeholder. " +
                "Reply works while the notification's reply button exists."),
        KnownApp("com.whatsapp.w4b", "WhatsApp Business", "WB", 0xFF15803DL,
            limits = "Same as WhatsApp."),
        KnownApp("org.thoughtcrime.securesms", "Signal", "SG", 0xFF2563EBL,
            limits = "If Signal is set to show 'Name only' or 'No name or message', EzChat only " +
                "gets that."),
        KnownApp("com.snapchat.android", "Snapchat", "SC", 0xFFCA8A04L,
            limits = "Snapchat usually hides content (\"New Snap from …\"). EzChat shows only " +
                "what the notification says."),
        KnownApp("org.telegram.messenger", "Telegram", "TG", 0xFF0EA5E9L,
            limits = "Text and sender usually come through; media is a placeholder."),
        KnownApp("org.telegram.messenger.web", "Telegram (direct)", "TG", 0xFF0EA5E9L,
            limits = "Same as Telegram."),
        KnownApp("com.facebook.orca", "Messenger", "MS", 0xFF7C3AEDL,
            limits = "Text usually comes through; reply depends on Messenger's notification."),
        KnownApp("com.instagram.android", "Instagram", "IG", 0xFFDB2777L,
            limits = "DM notifications are often shortened; reply may not be offered."),
        KnownApp("com.discord", "Discord", "DC", 0xFF4F46E5L,
            limits = "Server and DM messages that notify. Muted channels never reach EzChat."),
        KnownApp("com.google.android.apps.messaging", "Google Messages", "GM", 0xFF1D4ED8L,
            limits = "Used only while EzChat is not your default SMS app.", isSmsApp = true),
        KnownApp("com.samsung.android.messaging", "Samsung Messages", "SM", 0xFF1E40AFL,
            limits = "Used only while EzChat is not your default SMS app.", isSmsApp = true),
        KnownApp("com.android.messaging", "Messages", "MG", 0xFF1D4ED8L,
            limits = "Used only while EzChat is not your default SMS app.", isSmsApp = true),
        KnownApp("com.Slack", "Slack", "SL", 0xFF9333EAL,
            limits = "Only messages Slack notifies you about."),
        KnownApp("com.microsoft.teams", "Teams", "TM", 0xFF6366F1L,
            limits = "Only chats Teams notifies you about.")
    )

    /**
     * If two entries shared a package name, associateBy would keep the later one.
     */
    private val byPackage = all.associateBy { it.packageName }

    /**
     * Returns null for any package not in the list.
     */
    fun find(pkg: String): KnownApp? = byPackage[pkg]

    fun defaultEnabled(): Set<String> = all.map { it.packageName }.toSet()

    /**
     * The fallback order is the known label, then the caller's fallback, then the last dotted
     * segment with its first letter capitalized. For example, "com.example.chat" with no fallback
     * becomes "Chat". A name with no dot is used whole.
     */
    fun label(pkg: String, fallback: String? = null): String =
        byPackage[pkg]?.label ?: fallback ?: pkg.substringAfterLast('.')
            .replaceFirstChar { it.uppercase() }

    /**
     * Unknown apps take the first two characters of their label in upper case. For example,
     * "com.example.chat" gives "CH".
     */
    fun badge(pkg: String): String =
        byPackage[pkg]?.badge ?: label(pkg).take(2).uppercase()

    /** Unknown apps get a stable color derived from the package name. */
    fun color(pkg: String): Long =
        byPackage[pkg]?.color ?: (0xFF475569L + (pkg.hashCode().toLong() and 0x3F3F3F))
}
