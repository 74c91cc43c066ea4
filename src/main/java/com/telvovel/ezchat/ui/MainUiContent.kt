/*
 * Renders the main screen body as either the settings screen or the adaptive inbox, choosing
 * between them on the showSettings flag. Data arrives through the supplied State holders, and
 * reading their values inside the composable makes it recompose when they change. Settings
 * callbacks go to the activity or its view model, and onBack returns to the inbox by clearing
 * showSettings. Inbox actions arrive prebuilt, while the send, open-in-app and close callbacks are
 * created on each composition.
 */
package com.telvovel.ezchat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.telvovel.ezchat.data.SeenAppEntity
import com.telvovel.ezchat.security.Settings

/**
 * Holds the two flags it writes (showSettings and showLimits) beside read-only state, and reaches
 * the view model through activity.vm.
 */
internal class MainUiContent(
    private val showSettings: MutableState<Boolean>,
    private val activity: MainActivity,
    private val inboxActions: InboxActions,
    private val settings: State<Settings>,
    private val seen: State<List<SeenAppEntity>>,
    private val inbox: State<InboxState>,
    private val showLimits: MutableState<Boolean>,
    private val detail: State<ThreadDetail?>,
    private val selectedKey: State<String?>,
) {

    /**
     * Takes the caller's padding and applies it inside a full-size box, top-start aligned, before
     * either screen is laid out.
     */
    @Composable
    operator fun invoke(pad: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // Reading showSettings.value here subscribes this composable, so setting the flag
            // swaps screens on the next recomposition.
            if (showSettings.value) {
                // The settings state is rebuilt only when the settings, the seen apps,
                // listenerEnabled or smsDefault change, so other inbox updates such as new threads
                // reuse the cached value.
                val settingsState = remember(
                    settings.value,
                    seen.value,
                    inbox.value.listenerEnabled,
                    inbox.value.smsDefault,
                ) { activity.vm.settingsState() }
                // Both PIN callbacks reapply the secure window flag after the view model call.
                // onShowLimits only raises showLimits, and this class never shows limits itself.
                SettingsScreen(
                    settingsState,
                    SettingsActions(
                        onBack = { showSettings.value = false },
                        onOpenListenerSettings = OpenListenerSettingsReference(activity),
                        onMakeDefaultSms = RequestDefaultSmsReference(activity),
                        onToggleApp = ToggleAppReference(activity.vm),
                        onRetention = SetRetentionReference(activity.vm),
                        onSetPin = {
                            activity.vm.setPin(it)
                            activity.applySecureFlag()
                        },
                        onDisableLock = {
                            activity.vm.disableLock()
                            activity.applySecureFlag()
                        },
                        onBiometric = SetBiometricReference(activity.vm),
                        onDeleteAll = DeleteAllReference(activity.vm),
                        onShowLimits = { showLimits.value = true },
                    ),
                )
            } else {
                // Closing a thread reuses open with a null key instead of a separate call.
                AdaptiveInbox(
                    inbox = inbox.value,
                    detail = detail.value,
                    selectedKey = selectedKey.value,
                    inboxActions = inboxActions,
                    onSend = SendReference(activity.vm),
                    onOpenInApp = OpenInAppReference(activity.vm),
                    onCloseThread = { activity.vm.open(null) },
                )
            }
        }
    }
}
