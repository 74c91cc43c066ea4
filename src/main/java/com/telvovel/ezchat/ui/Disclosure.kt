package com.telvovel.ezchat.ui

import com.telvovel.ezchat.R
import com.telvovel.ezchat.core.KnownApps

/** The onboarding disclosure's resources. */
object Disclosure {
    /** What one captured notification looks like to EzChat, shown on the disclosure step. */
    val ONBOARDING_DISCLOSURE_PREVIEW = R.string.onboarding_disclosure_preview
}

/** What EzChat can't do, said plainly: on the onboarding's last step and in Settings → Limits. */
val honestLimits: List<String> = listOf(
    "EzChat only sees messages that arrive as notifications after you turn it on. It can't load older history.",
    "If an app hides the message in its notification, EzChat only gets what the notification says.",
    "Replies go through the app's own notification reply button. Once that notification is gone, open the app to reply.",
    "Muted chats and apps that don't notify never reach EzChat.",
    "Sending photos by MMS isn't supported in this version.",
) + KnownApps.all.filter { !it.limits.startsWith("Same as") }.map { "${it.label}: ${it.limits}" }
