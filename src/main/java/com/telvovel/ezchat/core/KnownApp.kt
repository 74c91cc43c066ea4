package com.telvovel.ezchat.core

/** A known messaging app: package, label, badge, badge color and a note on its limitations. */
data class KnownApp(
    val packageName: String,
    val label: String,
    val badge: String,
    val color: Long,
    val limits: String,
    val isSmsApp: Boolean = false
)
