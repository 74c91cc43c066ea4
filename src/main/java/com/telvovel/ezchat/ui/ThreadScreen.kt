package com.telvovel.ezchat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezchat.core.MessageKind

/**
 * One conversation: its messages, oldest at the top, and below them what [ThreadDetail.replyMode]
 * allows — a reply field, or a button that opens the source app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThreadScreen(detail: ThreadDetail, actions: ThreadActions) {
    val t = detail.thread
    var draft by rememberSaveable(t.key) { mutableStateOf("") }
    val list = rememberLazyListState()
    // Opening a thread or a new message shows the newest one.
    LaunchedEffect(t.key, detail.messages.size) {
        if (detail.messages.isNotEmpty()) list.scrollToItem(detail.messages.lastIndex)
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = {
                Column {
                    Text(t.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(t.appLabel, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            navigationIcon = {
                actions.onBack?.let { back ->
                    IconButton(onClick = back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            },
            actions = {
                // Texts live in EzChat itself; there is no other app to open.
                if (!t.isSms) IconButton(onClick = actions.onOpenInApp) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = "Open in ${t.appLabel}")
                }
            },
        )
        if (detail.notificationGone) {
            Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF7ED)) {
                Text(
                    "This chat's notification is gone. To reply, open it in ${t.appLabel}.",
                    Modifier.padding(12.dp),
                    fontSize = 13.sp,
                )
            }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            items(detail.messages, key = { it.id }) { m -> Bubble(m, showSender = t.isGroup) }
        }
        if (detail.replyMode == ReplyMode.OPEN_IN_APP) {
            Button(onClick = actions.onOpenInApp, modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Text("Open ${t.appLabel} to reply")
            }
        } else {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(if (t.isSms) "Text message" else "Reply") },
                    shape = RoundedCornerShape(24.dp),
                )
                IconButton(
                    onClick = { actions.onSend(draft.trim()); draft = "" },
                    enabled = draft.isNotBlank(),
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}

@Composable
private fun Bubble(m: MessageUi, showSender: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalAlignment = if (m.outgoing) Alignment.End else Alignment.Start,
    ) {
        if (showSender && !m.outgoing && m.sender != null) {
            Text(m.sender, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.primary)
        }
        Surface(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(16.dp),
            color = if (m.outgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                m.preview?.let {
                    Image(
                        it, contentDescription = "Photo",
                        modifier = Modifier.heightIn(max = 240.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit,
                    )
                }
                if (m.imageCount > 1) Text("+${m.imageCount - 1} more", fontSize = 12.sp)
                // Media and hidden content show their placeholder text in italics.
                if (m.text.isNotEmpty()) Text(m.text, fontStyle = if (m.kind == MessageKind.TEXT) FontStyle.Normal else FontStyle.Italic)
            }
        }
        val mark = when {
            m.failed -> " · Not sent"
            m.pending -> " · Sending…"
            else -> ""
        }
        Text(
            TimeFmt.clock(m.timestamp) + mark,
            fontSize = 11.sp,
            color = if (m.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** The right pane while no thread is open. */
@Composable
fun EmptyDetail() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Pick a conversation", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
