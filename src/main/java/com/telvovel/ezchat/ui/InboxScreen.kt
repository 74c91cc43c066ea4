/*
 * Renders the inbox screen in Compose from a read-only InboxState snapshot, sending user gestures
 * out through the callbacks in InboxActions and keeping only a local search-field toggle of its
 * own. InboxScreen picks between a title bar and a selection action bar based on whether
 * state.selection is empty. It then stacks an optional notification-access banner, app-filter
 * chips, and either EmptyInbox or a lazy list of ThreadRow. ThreadRow draws one conversation and
 * passes its tap, long-press and avatar-tap callbacks back to InboxScreen. InboxScreen maps those
 * to either opening a thread or toggling its selection, depending on whether a selection is
 * active.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovel.ezchat.core.KnownApps

/**
 * The inbox — a dumb presenter over [InboxState], driven by [InboxActions].
 *
 * Stateless apart from the "show the search field" toggle: when the
 * selection is empty the top bar is a title bar; as soon as anything is
 * selected it becomes a contextual action bar (clear · select all · pin · mute ·
 * archive · mark-read · delete) with the count as its title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(
    state: InboxState,
    actions: InboxActions,
    /** Key of the currently open thread, drawn as active. Null if none. */
    selectedKey: String? = null,
    modifier: Modifier = Modifier,
) {
    // This flag drives both the choice of top bar and what a row tap does. It is recomputed on
    // every recomposition, so once the caller's state reports an empty selection, the title bar
    // returns and taps open threads again.
    val selecting = state.selection.isNotEmpty()
    // The search field starts open when a query is already set.
    var searchOpen by remember { mutableStateOf(state.query.isNotEmpty()) }

    // Children stack in this order: top bar, optional search field, access banner, filter chips,
    // and finally the thread list or empty state.
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {

        // In selection mode the search field and the normal bar actions are not composed.
        // searchOpen is remembered outside this branch, so an open search field reappears when the
        // selection is cleared.
        if (selecting) {
            // The title is only the selection count, so three selected threads show "3". Each
            // action button calls its callback with no argument and leaves it to the caller to
            // apply the action to the current selection.
            TopAppBar(
                title = { Text(state.selection.size.toString(), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = actions.onClearSelection) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear selection")
                    }
                },
                actions = {
                    IconButton(onClick = actions.onSelectAll) {
                        Icon(Icons.Filled.SelectAll, contentDescription = "Select all")
                    }
                    IconButton(onClick = actions.onPinSelected) {
                        Icon(Icons.Filled.PushPin, contentDescription = "Pin")
                    }
                    IconButton(onClick = actions.onMuteSelected) {
                        Icon(Icons.Filled.NotificationsOff, contentDescription = "Mute")
                    }
                    IconButton(onClick = actions.onArchiveSelected) {
                        // onArchiveSelected is used in both views, so only the icon and label
                        // change. In the archived view the same button reads "Unarchive".
                        Icon(
                            if (state.showArchived) Icons.Filled.Unarchive else Icons.Filled.Archive,
                            contentDescription = if (state.showArchived) "Unarchive" else "Archive",
                        )
                    }
                    IconButton(onClick = actions.onMarkReadSelected) {
                        Icon(Icons.Filled.MarkEmailRead, contentDescription = "Mark read")
                    }
                    IconButton(onClick = actions.onDeleteSelected) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ),
            )
        } else {
            // The title reads "Archived" while showArchived is true and "EzChat" otherwise.
            TopAppBar(
                title = { Text(if (state.showArchived) "Archived" else "EzChat", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    if (state.showArchived) IconButton(onClick = actions.onToggleArchived) {
                        Icon(Icons.Filled.Close, contentDescription = "Close archived")
                    }
                },
                actions = {
                    // SMS actions need SMS support and the default-SMS role.
                    val canAct = state.smsAvailable && state.smsDefault
                    // Notice about gaps in history when the on-device SMS store is off.
                    if (canAct && !state.smsStoreEnabled) {
                        // This icon needs all three conditions. For example, smsAvailable and
                        // smsDefault true with smsStoreEnabled false shows it. Without the
                        // default-SMS role it stays hidden, even when the store is off.
                        TooltipBox(
                            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                            tooltip = {
                                PlainTooltip {
                                    Text(
                                        "EzChat doesn't write anything into the system message " +
                                            "store, so a message missed while the app is killed " +
                                            "can be a gap in your history — nothing else will re-add it. " +
                                            "Open the conversation in your normal messaging app once to backfill it.",
                                    )
                                }
                            },
                            state = rememberTooltipState(),
                        ) {
                            // A tap calls onShowCatchupNotice. The explanatory text shown above is
                            // a separate plain tooltip that TooltipBox attaches to this button.
                            IconButton(onClick = actions.onShowCatchupNotice) {
                                Icon(
                                    Icons.Filled.Info,
                                    contentDescription = "Catching up after a period offline",
                                )
                            }
                        }
                    }
                    if (canAct) {
                        // The compose button is shown only when SMS is usable, using the same
                        // canAct test as the notice icon.
                        IconButton(onClick = actions.onCompose) {
                            Icon(Icons.Filled.Edit, contentDescription = "New message")
                        }
                    }
                    IconButton(onClick = { searchOpen = !searchOpen }) {
                        // This only flips the local searchOpen flag and never calls an action, so
                        // the caller cannot tell whether the field is open.
                        Icon(Icons.Filled.Search, contentDescription = "Search chats")
                    }
                    if (!state.showArchived) {
                        // Archive and Settings are hidden in the archived view, which leaves the
                        // Close icon in the navigation slot as the way out.
                        IconButton(onClick = actions.onToggleArchived) {
                            Icon(Icons.Filled.Archive, contentDescription = "Archived chats")
                        }
                        IconButton(onClick = actions.onSettings) {
                            Icon(Icons.Filled.Settings, contentDescription = "Settings")
                        }
                    }
                },
            )
            // Hiding the field only flips the local flag and does not call onQuery, so a query
            // typed earlier stays in state while the field is closed. Because remember has no key,
            // the initial open or closed choice is made once and is not revisited when state.query
            // changes later.
            if (searchOpen) {
                // The field is controlled: it always shows state.query, and every keystroke goes
                // to onQuery. The text changes on screen only when the caller feeds an updated
                // query back in.
                OutlinedTextField(
                    value = state.query,
                    onValueChange = actions.onQuery,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    placeholder = { Text("Search chats") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp),
                )
            }
        }

        // Banner shown while notification access is off.
        if (!state.listenerEnabled) {
            // The banner sits outside the top-bar branch, so it shows in both normal and selection
            // modes whenever listenerEnabled is false.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFFFFF7ED),
            ) {
                Row(
                    Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) lets the message wrap within the space left over, which keeps the
                    // Fix button on the same row at the end.
                    Text(
                        "Notification access is off, so no new app messages are being captured.",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                    )
                    // Fix calls onFixAccess. The banner goes away only when a later state arrives
                    // with listenerEnabled true.
                    TextButton(onClick = actions.onFixAccess) { Text("Fix") }
                }
            }
        }

        // App-filter chips. The chip row shows only when there's more than one
        // source to choose between.
        if (state.chips.size > 1) LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip with a null pkg is the "all" chip. It takes the key "all", is selected when
            // filterApp is null, and always reads "On" because it has no package to look up in
            // enabledNotifApps. Only one such chip can exist, since lazy keys must be unique.
            items(state.chips, key = { it.pkg ?: "all" }) { chip ->
                val isSelected = if (chip.pkg == null) state.filterApp == null else state.filterApp == chip.pkg
                // The leading label shows whether this source's notifications are enabled.
                FilterChip(
                    selected = isSelected,
                    onClick = { actions.onFilter(chip.pkg) },
                    label = { Text(chip.label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    leadingIcon = {
                        val enabled = chip.pkg?.let { it in state.enabledNotifApps } ?: true
                        val onOffColor = if (enabled) {
                            // A chip whose package is in enabledNotifApps, and the all chip, read
                            // "On" in tertiary. A chip whose package is missing from that set
                            // reads "Off" in onSurface.
                            MaterialTheme.colorScheme.tertiary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        }
                        Text(
                            text = if (enabled) "On" else "Off",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.ExtraBold,
                            color = onOffColor,
                        )
                    },
                )
            }
        }

        // The empty check runs on the threads the state supplies, so a filter or search that
        // matches nothing also lands here. EmptyInbox then explains why.
        if (state.threads.isEmpty()) {
            EmptyInbox(state)
        } else {
            // The bottom padding is scrollable content padding, so the last row can scroll clear
            // of the screen's bottom edge.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Keys come from thread.key and must be unique in the list, because Compose
                // rejects duplicate lazy keys. Keys also keep each row's identity when threads
                // reorder. A tap toggles selection while selecting and opens the thread otherwise.
                // Long press and avatar tap toggle selection in either mode, so they are how a
                // selection starts.
                items(state.threads, key = { it.key }) { thread ->
                    ThreadRow(
                        t = thread,
                        selected = thread.key in state.selection,
                        active = thread.key == selectedKey,
                        highlighted = thread.key == state.highlightedKey,
                        onClick = { if (selecting) actions.onToggleSelect(thread.key) else actions.onOpen(thread.key) },
                        onLongClick = { actions.onToggleSelect(thread.key) },
                        onAvatarClick = { actions.onToggleSelect(thread.key) },
                    )
                }
            }
        }
    }
}

/**
 * Chooses one headline, checking the query before showShowArchived is never consulted when a
 * search is active. For example, the query "bob" in the archived view yields Nothing matches
 * "bob", not the archived message.
 */
@Composable
private fun EmptyInbox(state: InboxState) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            when {
                // The query wins over every other case, so an empty search result is never
                // reported as an empty archive.
                state.query.isNotEmpty() -> "Nothing matches \"${state.query}\""
                state.showArchived -> "No archived conversations"
                else -> "No messages yet"
            },
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        // Explains that only newly arriving messages are shown.
        if (state.query.isEmpty() && !state.showArchived) {
            // The hint appears only for the main, unsearched view. Archived or searched empty
            // states show just the headline.
            Text(
                "New messages from the apps you turned on will show up here as they arrive. " +
                    "EzChat can't load older history.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One inbox row: avatar, then a weighted column with the title (plus pin/mute
 * marks and time), the last-message snippet with its unread badge, and the
 * source-app label.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ThreadRow(
    t: ThreadUi,
    selected: Boolean,
    active: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onAvatarClick: () -> Unit,
) {
    // Row background: selection first, then highlight.
    val bg = when {
        // Selection outranks highlight. A row that is both selected and highlighted gets
        // primaryContainer, and a row that is neither stays transparent.
        selected -> MaterialTheme.colorScheme.primaryContainer
        highlighted -> MaterialTheme.colorScheme.surfaceVariant
        else -> Color.Transparent
    }
    // combinedClickable comes before padding in the chain, so the touch target and ripple cover
    // the padded area as well.
    Row(
        Modifier.fillMaxWidth()
            .background(bg)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tap on the avatar goes to onAvatarClick; a long press acts like the row's.
        Box(Modifier.combinedClickable(onClick = onAvatarClick, onLongClick = onLongClick)) {
            // SMS threads pass the fixed key KnownApps.SMS in place of their own appPackage.
            Avatar(
                title = t.title,
                pkg = if (t.isSms) KnownApps.SMS else t.appPackage,
                selected = selected,
                selectable = active,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the avatar and spacer. Long titles
        // and snippets ellipsize instead of pushing the time or badge off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title weight follows the unread count: bold for any unread message, medium
                // otherwise.
                Text(
                    t.title,
                    Modifier.weight(1f),
                    fontSize = 16.sp,
                    fontWeight = if (t.unread > 0) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The pin mark is purely visual. Pinning is changed through the selection bar, not
                // here.
                if (t.pinned) {
                    Icon(Icons.Filled.PushPin, contentDescription = "Pinned", Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (t.muted) {
                    Icon(Icons.Filled.NotificationsOff, contentDescription = "Muted", Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.width(6.dp))
                // The timestamp is shown in primary color when the thread has unread messages and
                // in onSurfaceVariant otherwise.
                val timeText = TimeFmt.short(t.timestamp)
                Text(timeText,
                    color = if (t.unread > 0) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Group chats prefix the sender's name; our own messages get "You: ".
                val prefix = when {
                    // A group thread with a non-blank sender shows that sender's name. A group
                    // message from "You" therefore also gets "You: " through this branch.
                    t.isGroup && !t.lastSender.isNullOrBlank() -> "${t.lastSender}: "
                    // Outside groups, only the exact value "You" adds a prefix. A one-to-one
                    // thread whose lastSender is anything else shows the bare snippet.
                    t.lastSender == "You" -> "You: "
                    else -> ""
                }
                Text(
                    prefix + t.snippet,
                    Modifier.weight(1f),
                    color = if (t.unread > 0) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    fontWeight = if (t.unread > 0) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The badge and its spacer are composed only when unread is positive, so a read
                // thread's snippet runs to the row's edge.
                if (t.unread > 0) {
                    Spacer(Modifier.width(6.dp))
                    // A muted chat's badge uses a neutral gray instead of the primary color.
                    Badge(
                        containerColor = if (t.muted) Color(0xFF94A3B8)
                        else MaterialTheme.colorScheme.primary,
                    ) {
                        // The count is capped for display: 150 unread shows "99+", while 99 shows
                        // "99".
                        Text(if (t.unread > 99) "99+" else "${t.unread}",
                            color = Color.White)
                    }
                }
            }
            // The source-app label is always shown, including for SMS threads, whose avatar gets
            // KnownApps.SMS rather than appPackage.
            Text(t.appLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}
