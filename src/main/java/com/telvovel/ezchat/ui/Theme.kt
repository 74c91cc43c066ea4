/*
 * Defines a light and a dark Material 3 color scheme and applies one of them through EzChatTheme.
 * EzChatTheme picks the dark scheme when darkTheme is true, and darkTheme defaults to the system's
 * dark-mode setting. The file also provides a composition local that tells callers whether to use
 * installed apps' icons.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Public so other code can use it, and the light scheme also uses it as its primary color.
 */
val Brand = Color(0xFF2563EB)

private val Light: ColorScheme = lightColorScheme(
    primary = Brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Color(0xFF0F766E),
    background = Color(0xFFF7F8FC),
    surface = Color.White,
    surfaceVariant = Color(0xFFEEF1F7),
    onSurfaceVariant = Color(0xFF475569),
    outline = Color(0xFFCBD5E1),
)

/**
 * Any role not set here keeps darkColorScheme's default, so this scheme overrides fewer colors
 * than the light one.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFF93C5FD),
    onPrimary = Color(0xFF0B1F44),
    primaryContainer = Color(0xFF1E3A8A),
    background = Color(0xFF0B1020),
    surface = Color(0xFF111827),
    surfaceVariant = Color(0xFF1F2937),
)

/** Whether icons of installed apps are used; defaults to true. */
val LocalUseInstalledIcons = compositionLocalOf { true }

@Composable
fun EzChatTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        content = content,
    )
}
