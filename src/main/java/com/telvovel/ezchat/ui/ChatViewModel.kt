/*
 * Builds the chat screen's state by merging notification threads from the DAO, phone SMS threads
 * and per-SMS prefs into one inbox list, then filtering it by the view options, selection and
 * settings. The open chat's detail follows selectedKey through flatMapLatest, and a content
 * observer on the SMS provider triggers reloadSms whenever texts change. Deletes are staged in
 * UndoableDelete, hidden at once through the hidden set, and committed after a delay or on
 * onCleared. Thread keys carry an "n:" or "sms:" prefix, which decides which store a delete goes
 * to. Settings actions mostly forward to the app's prefs.
 */
package com.telvovel.ezchat.ui

import android.app.Application
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvovel.ezchat.EzChatApp
import com.telvovel.ezchat.core.KnownApps
import com.telvovel.ezchat.core.SelectionState
import com.telvovel.ezchat.core.UndoableDelete
import com.telvovel.ezchat.data.ChatDao
import com.telvovel.ezchat.data.KeyStoreCrypto
import com.telvovel.ezchat.data.SeenAppEntity
import com.telvovel.ezchat.notif.NotificationActions
import com.telvovel.ezchat.security.Settings
import com.telvovel.ezchat.sms.SmsThread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Combines notification threads and SMS into one ThreadUi list, and manages
 * inbox, archive, selection, undo, chat and settings state.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the process Application is not an EzChatApp.
     */
    internal val ez = application as EzChatApp
    /**
     * A getter, so ez.repo.dao is read again on every access rather than cached.
     */
    internal val dao: ChatDao get() = ez.repo.dao
    val settings: StateFlow<Settings> = ez.prefs.settings

    internal val smsThreads = MutableStateFlow<List<SmsThread>>(emptyList())
    /**
     * Bumped after every SMS reload, so collectors see a change even when the new list equals the
     * old one, which a StateFlow would otherwise drop.
     */
    internal val smsTick = MutableStateFlow(0L)

    internal val query = MutableStateFlow("")
    private val filter = MutableStateFlow<String?>(null)
    private val showArchived = MutableStateFlow(false)
    /**
     * SelectionState is replaced with a new value on every change, never changed in place, so the
     * StateFlow emits.
     */
    private val selection = MutableStateFlow(SelectionState<String>())
    private val undo = UndoableDelete<String>()
    /**
     * Copied from undo.hidden after each stage, undo and commit, so staged deletes drop out of the
     * list before they are committed.
     */
    private val hidden = MutableStateFlow<Set<String>>(emptySet())
    internal val searchHits = MutableStateFlow<Set<String>>(emptySet())

    val listenerEnabled = MutableStateFlow(true)
    val smsDefault = MutableStateFlow(false)

    /** Chat currently open in the detail pane (threadKey), or null. */
    val selectedKey = MutableStateFlow<String?>(null)

    /**
     * Maps an SMS thread id to the address it was opened for, filled by openSmsAddress before it
     * moves to the main thread.
     */
    internal val pendingSms = mutableMapOf<Long, String>()

    /**
     * The extra buffer of 8 lets tryEmit from plain functions succeed without suspending, as long
     * as collectors keep up.
     */
    internal val _snacks = MutableSharedFlow<Snack>(extraBufferCapacity = 8)
    val snacks: SharedFlow<Snack> = _snacks

    /**
     * Rebuilt whenever any one of the three sources emits.
     */
    private val allThreads: Flow<List<ThreadUi>> =
        combine(dao.threadsFlow(), smsThreads, dao.smsPrefsFlow(), ::buildAllThreads)

    internal data class ViewOpts(
        val filter: String?,
        val query: String,
        val archived: Boolean,
        val hidden: Set<String>,
        val hits: Set<String>,
    )

    private val opts = combine(filter, query, showArchived, hidden, searchHits, ChatViewModelOpts1()::invoke)

    /**
     * Eager sharing keeps inbox.value current, which selectAll, selectedThreads and markRead read
     * synchronously. When texting is the default app, the SMS entry is added to the enabled apps.
     * For example, enabledApps [A] becomes [A, SMS].
     */
    val inbox: StateFlow<InboxState> =
        combine(allThreads, opts, selection, listenerEnabled, smsDefault, ChatViewModelInbox1()::invoke)
            // Texts count as on while EzChat is the default texting app.
            .combine(settings) { state, s ->
                state.copy(enabledNotifApps = s.enabledApps + listOfNotNull(KnownApps.SMS.takeIf { state.smsDefault }))
            }
            .combine(selectedKey) { state, key -> state.copy(highlightedKey = key) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, InboxState())

    /**
     * Shared eagerly so settingsState can read seenApps.value without collecting.
     */
    val seenApps: StateFlow<List<SeenAppEntity>> = dao.seenAppsFlow().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val previewCache = java.util.HashMap<String, ImageBitmap?>()

    /**
     * Each new key cancels the previous key's detail flow, and a null key is also passed to
     * collectDetail.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val detail: StateFlow<ThreadDetail?> = selectedKey.flatMapLatest { key ->
        flow { collectDetail(key, this@ChatViewModel) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Runs on the main looper, and every change in the observed provider calls reloadSms.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = reloadSms()
    }
    /**
     * Guards against registering twice and decides whether onCleared unregisters.
     */
    private var observing = false

    // --- lifecycle ---

    init {
        // Runs first, so the SMS observer and the first SMS load start together with the view
        // model.
        refreshStatus()
        viewModelScope.launch { ez.listenerConnected.collect(ListenerEnabledCollector(this@ChatViewModel)) }
        // Apply retention once on start (off the main thread).
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure is swallowed, so a retention error never reaches the UI.
            runCatching { ez.repo.applyRetention(settings.value.retentionDays, System.currentTimeMillis()) }
        }
    }

    fun refreshStatus() {
        val ctx = getApplication<Application>()
        refreshListener()
        smsDefault.value = ez.sms.isDefault()
        // Registers only while SMS access is active and no observer is attached yet.
        if (ez.sms.active() && !observing) {
            runCatching {
                // With notifyForDescendants set to true, changes under any child URI also fire the
                // observer. observing becomes true only if registration did not throw.
                ctx.contentResolver.registerContentObserver(Uri.parse("content://mms-sms/"), true, observer)
                observing = true
            }
        }
        // Reloads on every call, even when the observer was already registered.
        reloadSms()
    }

    internal fun refreshListener() {
        val ctx = getApplication<Application>()
        // Enabled if the service reports a connection or the system lists this package as an
        // enabled notification listener.
        listenerEnabled.value = ez.listenerConnected.value ||
            NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
    }

    fun reloadSms() {
        viewModelScope.launch(Dispatchers.IO) {
            // When SMS access is inactive, the list is cleared rather than kept stale.
            smsThreads.value = if (ez.sms.active()) ez.sms.threads() else emptyList()
            smsTick.update { it + 1 }
        }
    }

    /** Decrypt an opaque preview file to a bitmap (used by the chat view). */
    internal fun decodePreview(name: String): ImageBitmap? {
        // A missing preview returns null, and decodeByteArray also yields null for bytes it cannot
        // decode.
        val bytes = KeyStoreCrypto.readPreview(getApplication(), name) ?: return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }

    /** Downsampled image-only preview from an MMS part URI (never persisted). */
    internal fun decodeUri(u: Uri): ImageBitmap? = runCatching {
        val ctx = getApplication<Application>()
        // The first pass reads only the dimensions, with no pixel memory allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The sample doubles until the longer side fits within 1080. For 4000x3000: 4000/1, then
        // 4000/2 = 2000, both over 1080; 4000/4 = 1000 fits, so sample is 4.
        while (bounds.outWidth.coerceAtLeast(bounds.outHeight) / sample > 1080) sample *= 2
        // Opens the stream again because the first pass used it up. Any exception in either pass
        // ends as null through getOrNull.
        ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?.asImageBitmap()
    }.getOrNull()

    // --- inbox actions ---

    fun setQuery(q: String) {
        // The query updates at once for the text field, while the overload that takes the view
        // model does its work on IO.
        query.value = q
        viewModelScope.launch(Dispatchers.IO) { setQuery(q, this@ChatViewModel) }
    }

    fun setFilter(pkg: String?) { filter.value = pkg }
    /**
     * Switching between inbox and archive also drops the selection and the package filter.
     */
    fun toggleArchived() { showArchived.value = !showArchived.value; selection.value = selection.value.clear(); filter.value = null }

    fun longPress(key: String) { selection.value = selection.value.enter(key) }
    fun toggleSelect(key: String) { selection.value = selection.value.toggle(key) }
    fun clearSelection() { selection.value = selection.value.clear() }
    /**
     * Selects only the threads now visible in the inbox, after filters apply.
     */
    fun selectAll() { selection.value = selection.value.selectAll(inbox.value.threads.map { it.key }) }

    fun open(key: String?) {
        selectedKey.value = key
        // A null key only closes the detail pane.
        key?.let { markRead(listOf(it), immediate = true) }
    }

    /** Compose to a contact that has no existing conversation. */
    fun openSmsAddress(address: String) {
        // Sending needs the default texting role, so without it only a snack is shown.
        if (!ez.sms.isDefault()) {
            _snacks.tryEmit(Snack("Make EzChat your default texting app to send texts."))
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // A failure or a null thread id quietly ends the launch.
            val id = runCatching { ez.sms.threadIdFor(address) }.getOrNull() ?: return@launch
            pendingSms[id] = address
            withContext(Dispatchers.Main) { ChatViewModelOpenSmsAddress11(this@ChatViewModel, id)() }
        }
    }

    private fun selectedThreads() =
        inbox.value.threads.filter { it.key in selection.value.selected }

    /**
     * "pin" and "mute" pick those flags, and any other string is treated as archive.
     */
    private fun applyFlag(which: String) {
        // Read before clearSelection, because selectedThreads depends on the live selection.
        val sel = selectedThreads()
        if (sel.isEmpty()) return
        val target = when (which) {
            "pin" -> InboxLogic.toggleTarget(sel) { it.pinned }
            "mute" -> InboxLogic.toggleTarget(sel) { it.muted }
            else -> InboxLogic.toggleTarget(sel) { it.archived }
        }
        clearSelection()
        viewModelScope.launch(Dispatchers.IO) { applyFlag(sel, which, target) }
    }

    fun pinSelected() = applyFlag("pin")
    fun muteSelected() = applyFlag("mute")
    fun archiveSelected() = applyFlag("archive")

    fun markReadSelected() {
        // Copied before clearing, since clearSelection replaces the selection state.
        val keys = selection.value.selected.toList()
        clearSelection()
        markRead(keys, immediate = false)
    }

    /** Marks the given threads read; [immediate] is set when a chat was just opened. */
    private fun markRead(keys: List<String>, immediate: Boolean) {
        // The thread list is captured before switching threads.
        val threads = inbox.value.threads.associateBy { it.key }
        viewModelScope.launch(Dispatchers.IO) {
            ChatViewModelMarkRead1(keys, this@ChatViewModel, threads, immediate)()
        }
    }

    // --- delete with undo ---

    fun deleteSelected() {
        // Read before clearSelection empties the set.
        val keys = selection.value.selected
        if (keys.isEmpty()) return
        // When stage returns null, nothing is hidden and no snack appears.
        val batch = undo.stage(keys, System.currentTimeMillis()) ?: return
        hidden.value = undo.hidden
        clearSelection()
        // Closes the detail pane if the open chat is among those deleted.
        if (selectedKey.value in keys) selectedKey.value = null
        // The phone-removal note is added only when SMS keys are present and the app is the
        // default texting app.
        val smsCount = keys.count { it.startsWith("sms:") }
        _snacks.tryEmit(Snack(
            UndoableDelete.undoMessage(keys.size) +
                (if (smsCount > 0 && smsDefault.value) " (texts removed from phone)" else ""),
            actionLabel = "Undo",
            action = { undoDelete(batch.id) },
        ))
        viewModelScope.launch {
            // Waits a little longer than 5 s, then commits whatever commitDue reports as due at
            // that time. If the view model is cleared first, this job is cancelled and onCleared
            // commits instead.
            delay(5050L)
            commit(undo.commitDue(System.currentTimeMillis()))
        }
    }

    /**
     * Restores the batch, and the hidden set is refreshed so its rows reappear.
     */
    fun undoDelete(batchId: Long) {
        undo.undo(batchId)
        hidden.value = undo.hidden
    }

    private fun commit(keys: Set<String>) {
        if (keys.isEmpty()) return
        // Commit in the app scope so it outlives the (cancellable) view model scope.
        ez.scope.launch {
            // Keys are split by prefix. For example, "n:42" deletes notification thread 42 and
            // "sms:7" deletes SMS thread 7.
            val notif = keys.filter { it.startsWith("n:") }
            val sms = keys.filter { it.startsWith("sms:") }
            ez.repo.deleteThreads(notif.map { it.removePrefix("n:").toLong() })
            // Drop their in-memory quick-reply caches.
            notif.forEach { ez.replyCache.remove(it) }
            val smsIds = sms.map { it.removePrefix("sms:").toLong() }
            if (smsIds.isNotEmpty()) {
                ez.sms.deleteThreads(smsIds)
                dao.deleteSmsPrefs(smsIds) // prevent orphaned pin/mute/archive rows
            }
            // Refreshed after commit so committed keys no longer count as hidden.
            hidden.value = undo.hidden
            reloadSms()
        }
    }

    /** Commits all staged deletes right away. */
    fun commitPendingDeletes() = commit(undo.commitAll())

    // --- reply / open in app ---

    fun send(text: String) {
        // A no-op when no chat is open. The key is taken from the same snapshot that is sent.
        val d = detail.value ?: return
        viewModelScope.launch(Dispatchers.IO) { sendMessage(d, this@ChatViewModel, text, d.thread.key) }
    }

    fun openInApp() {
        val d = detail.value ?: return
        // A false result from openInApp shows a snack naming the app.
        if (!NotificationActions.openInApp(getApplication(), d.thread.key, d.thread.appPackage))
            _snacks.tryEmit(Snack("${KnownApps.label(d.thread.appPackage)} isn't installed."))
    }

    // --- settings ---

    fun settingsState(): SettingsState {
        val s = settings.value
        val pm = getApplication<Application>().packageManager
        // getPackageInfo throws for a missing package, and that becomes false.
        fun installed(pkg: String) = runCatching {
            @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0); true
        }.getOrDefault(false)
        // Known apps are sorted with SettingsStateComparator, and seen apps are appended after
        // them in their DAO order.
        return SettingsState(
            listenerEnabled = listenerEnabled.value,
            smsDefault = smsDefault.value,
            apps = KnownApps.all.map { AppToggle(it.packageName, it.label, it.packageName in s.enabledApps, it.limits, installed(it.packageName)) }
                .sortedWith(SettingsStateComparator) +
                seenApps.value.map { AppToggle(it.packageName, it.label, it.packageName in s.enabledApps, "Other app that posts message notifications") },
            retentionDays = s.retentionDays,
            lockEnabled = s.lockEnabled,
            biometricEnabled = s.biometricEnabled,
            biometricAvailable = BiometricManager.from(getApplication())
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS,
            version = "0.1.0",
        )
    }

    fun toggleApp(pkg: String, on: Boolean) {
        ez.prefs.setAppEnabled(pkg, on)
    }

    /**
     * Persists the setting first, then prunes at once. The snack appears only when at least one
     * message was deleted.
     */
    fun setRetention(days: Int) {
        ez.prefs.setRetentionDays(days)
        viewModelScope.launch(Dispatchers.IO) {
            val n = ez.repo.applyRetention(days, System.currentTimeMillis())
            if (n > 0) _snacks.tryEmit(Snack("Deleted $n older messages"))
        }
    }

    fun setPin(pin: String) = ez.prefs.setPin(pin)
    fun disableLock() = ez.prefs.disableLock()
    fun setBiometric(v: Boolean) = ez.prefs.setBiometric(v)
    fun checkPin(pin: String) = ez.prefs.checkPin(pin)
    fun finishOnboarding() = ez.prefs.setOnboardingDone(true)

    fun deleteAll() {
        selectedKey.value = null
        // Runs in the app scope so the wipe finishes even if this view model is cleared.
        ez.scope.launch {
            ez.repo.deleteAll()
            KeyStoreCrypto.deleteAllPreviews(getApplication())
            ez.replyCache.clear()
            ez.bumpCache()
            previewCache.clear()
            _snacks.tryEmit(Snack("Deleted everything in EzChat"))
        }
    }

    override fun onCleared() {
        // Commits staged deletes at once, because their delayed jobs in viewModelScope are
        // cancelled along with it.
        commitPendingDeletes()
        // Unregisters only if registration succeeded earlier.
        if (observing) runCatching {
            getApplication<Application>().contentResolver.unregisterContentObserver(observer)
        }
    }
}
