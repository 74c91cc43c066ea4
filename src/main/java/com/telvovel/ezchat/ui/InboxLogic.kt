/*
 * Turns stored notification threads and SMS threads into one ThreadUi shape, then builds the inbox
 * list and per-app chips from it. The "n:" and "sms:" key prefixes keep ids from the two sources
 * apart, so the hidden and searchHits sets must use the same keys.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.core.KnownApps
import com.telvovel.ezchat.data.SmsPrefEntity
import com.telvovel.ezchat.data.ThreadEntity
import com.telvovel.ezchat.sms.SmsThread

/** Pure mapping + filter/sort — no Android, no state. */
object InboxLogic {

    fun fromEntity(t: ThreadEntity) = ThreadUi(
        key = "n:${t.id}", appPackage = t.appPackage, title = t.title,
        snippet = t.lastSnippet, lastSender = t.lastSender, timestamp = t.lastTs,
        unread = t.unread, isGroup = t.isGroup, pinned = t.pinned,
        muted = t.muted, archived = t.archived, contentHidden = t.contentHidden,
    )

    /**
     * A thread counts as a group when it has more than one address; with no pref, pinned, muted
     * and archived are false.
     */
    fun fromSms(t: SmsThread, pref: SmsPrefEntity?) = ThreadUi(
        key = "sms:${t.id}", appPackage = KnownApps.SMS, title = t.name,
        snippet = t.snippet, lastSender = null, timestamp = t.dateMs,
        unread = t.unread, isGroup = t.addresses.size > 1,
        pinned = pref?.pinned ?: false, muted = pref?.muted ?: false,
        archived = pref?.archived ?: false, smsAddresses = t.addresses,
    )

    fun build(
        all: List<ThreadUi>, filterApp: String?, query: String,
        showArchived: Boolean, hidden: Set<String>, searchHits: Set<String>,
    ): Pair<List<ThreadUi>, List<AppChip>> {
        // showArchived picks exactly one side, so archived and unarchived threads never mix.
        val base = all.filter { it.key !in hidden && it.archived == showArchived }
        val q = query.trim()
        // A blank or whitespace-only query skips searching; matching ignores case.
        val searched = if (q.isEmpty()) base else base.filter {
            it.title.contains(q, true) || it.snippet.contains(q, true) || it.key in searchHits
        }
        // Chips are counted before the app filter, so other apps stay listed while one is chosen.
        val chips = buildList {
            add(AppChip(null, "All", searched.sumOf { it.unread }))
            // Apps are ordered by their newest thread; each groupBy group holds at least one
            // thread, so maxOf always has a value.
            searched.groupBy { it.appPackage }.entries.sortedByDescending { e -> e.value.maxOf { it.timestamp } }
                .forEach { (pkg, threads) ->
                    val label = if (pkg == KnownApps.SMS) "Texts" else KnownApps.label(pkg)
                    add(AppChip(pkg, label, threads.sumOf { it.unread }))
                }
        }
        val filtered = if (filterApp == null) searched else searched.filter { it.appPackage == filterApp }
        // Pinned first, then newest: a pinned thread from yesterday sits above an unpinned one
        // from today.
        val sorted = filtered.sortedWith(compareByDescending<ThreadUi> { it.pinned }.thenByDescending { it.timestamp })
        return sorted to chips
    }

    /** True when the multi-select action should apply `true` (i.e. not all already set). */
    fun toggleTarget(selected: List<ThreadUi>, prop: (ThreadUi) -> Boolean) = !selected.all(prop)
}
