package com.telvovel.ezchat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val TWO_PANE_MIN_WIDTH = 600.dp

/**
 * Renders the inbox + thread master/detail pair with a size-adaptive layout.
 *
 * At ≥ 600dp wide the inbox and chat sit side by side with a fixed-width
 * left pane and a divider between them.
 *
 * Below 600dp the classic one-pane-at-a-time flow stays: inbox on its own
 * screen, tap a row, chat takes over the whole window, back chevron is
 * wired to [onCloseThread].
 */
@Composable
fun AdaptiveInbox(
    inbox: InboxState,
    detail: ThreadDetail?,
    selectedKey: String?,
    inboxActions: InboxActions,
    onSend: (String) -> Unit,
    onOpenInApp: () -> Unit,
    onCloseThread: () -> Unit,
    /**
     * If true, wire a BackHandler that closes the detail on single-pane.
     */
    handleBack: Boolean = true,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Measured from this box's incoming constraints, not the whole window, so a narrower
        // parent forces single-pane even on a wide screen.
        val twoPane = maxWidth >= TWO_PANE_MIN_WIDTH
        if (twoPane) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Wider windows get a wider inbox pane.
                val inboxWidth = if (this@BoxWithConstraints.maxWidth >= 840.dp) 400.dp else 340.dp
                InboxScreen(
                    inbox,
                    inboxActions,
                    selectedKey = selectedKey,
                    modifier = Modifier.width(inboxWidth).fillMaxHeight(),
                )
                VerticalDivider()
                if (detail != null) {
                    // No close callback here: the inbox stays beside the thread, and onCloseThread
                    // is wired only on single pane.
                    ThreadScreen(detail, ThreadActions(null, onSend, onOpenInApp))
                } else {
                    EmptyDetail()
                }
            }
        } else {
            if (handleBack) {
                // Disabled while an inbox selection is non-empty, so back is left to other
                // handlers then; with no detail open, back is never consumed here.
                BackHandler(enabled = detail != null && inbox.selection.isEmpty(), onBack = { onCloseThread() })
            }
            if (detail != null) {
                ThreadScreen(detail, ThreadActions(onCloseThread, onSend, onOpenInApp))
            } else {
                // No row is highlighted because no thread is shown alongside the list.
                InboxScreen(inbox, inboxActions, selectedKey = null)
            }
        }
    }
}
