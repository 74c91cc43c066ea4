/*
 * Draws round conversation avatars and messenger badges for a chat list. AppBadge shows the
 * installed app's icon, a fixed SMS glyph, or a colored circle with short text from KnownApps.
 * Avatar either shows a selection ring with a check, or a colored initials circle with an AppBadge
 * pinned to its bottom end. Installed icons are used only when LocalUseInstalledIcons is on.
 */
package com.telvovel.ezchat.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezchat.core.KnownApps

/** A colored circle with the messenger logo. */
@Composable
fun AppBadge(pkg: String, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    val useInstalledIcons = LocalUseInstalledIcons.current
    val context = LocalContext.current
    // Real installed-app icon when the toggle is on.
    val installed = if (!useInstalledIcons || pkg == KnownApps.SMS) null else remember(pkg) {
        // Any failure, such as a package that isn't installed, gives null, so the drawn badge
        // below is used instead; remember(pkg) rasterizes once per package.
        runCatching {
            val d = context.packageManager.getApplicationIcon(pkg)
            // The icon is always drawn into a fixed 64x64 bitmap, and Image scales it to the
            // requested size.
            val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
            d.setBounds(0, 0, 64, 64); d.draw(Canvas(bmp)); bmp.asImageBitmap()
        }.getOrNull()
    }
    if (installed != null) {
        Image(installed, KnownApps.label(pkg),
            modifier.size(size).clip(CircleShape))
        return
    }
    if (pkg == KnownApps.SMS) {
        // SMS always gets the Brand circle; the glyph is 62% of the diameter, so 18dp gives about
        // 11.2dp.
        Box(modifier.size(size).background(Brand, CircleShape), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Sms, "Texts", Modifier.size(size * 0.62f), tint = Color.White)
        }
        return
    }
    Box(
        modifier.size(size).background(Color(KnownApps.color(pkg)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Text is 42% of the diameter (18dp gives 7.56sp) and kept to one line to fit the circle.
        Text(
            KnownApps.badge(pkg),
            color = Color.White,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

@Composable
fun Avatar(title: String, pkg: String, selected: Boolean, selectable: Boolean, modifier: Modifier = Modifier) {
    Box(modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
        // In selection mode the initials and the badge are replaced entirely by the ring.
        if (selectable) {
            val sel = MaterialTheme.colorScheme.primary
            Box(
                Modifier
                    .size(44.dp)
                    .align(Alignment.Center)
                    .background(if (selected) sel else Color.Transparent, CircleShape)
                    .border(2.dp, if (selected) sel else Color(0xFF9CA3AF), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) Icon(Icons.Filled.Check, "Selected", tint = Color.White)
            }
        } else {
            // The mask keeps each RGB channel at 0 to 127, and adding 0x40 per channel gives 64 to
            // 191 with no carry, so colors stay mid-tone; a hash of -1 gives 0xBFBFBF.
            val c = (title.hashCode() and 0x7F7F7F) + 0x404040
            // The 0xFF alpha byte makes the fill opaque.
            val fill = Color(0xFF000000 or c.toLong())
            Box(
                Modifier.size(44.dp).align(Alignment.Center).background(fill, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(initials(title), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            AppBadge(
                pkg, size = 20.dp,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape),
            )
        }
    }
}

fun initials(name: String): String {
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() && it.first().isLetterOrDigit() }
    if (parts.isEmpty()) return "#"
    if (parts.size == 1) return parts[0].take(1).uppercase()
    return (parts[0].take(1) + parts[1].take(1)).uppercase()
}
