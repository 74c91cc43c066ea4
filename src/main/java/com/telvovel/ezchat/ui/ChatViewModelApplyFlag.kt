/*
 * Applies pin, mute or archive to the selected threads. Notification threads are updated together
 * by id, while each SMS thread's preference row is read, changed and upserted, and then one snack
 * reports the action and count.
 */
package com.telvovel.ezchat.ui

import com.telvovel.ezchat.data.SmsPrefEntity

internal suspend fun ChatViewModel.applyFlag(sel: List<ThreadUi>, which: String, v: Boolean) {
    val notifIds = sel.filter { !it.isSms }.map { it.key.removePrefix("n:").toLong() }
    // Any value of which other than pin or mute sets archived.
    if (notifIds.isNotEmpty()) when (which) {
        "pin" -> dao.setPinned(notifIds, v)
        "mute" -> dao.setMuted(notifIds, v)
        else -> dao.setArchived(notifIds, v)
    }
    sel.filter { it.isSms }.forEach { t ->
        val sid = t.key.removePrefix("sms:").toLong()
        val cur = dao.smsPref(sid) ?: SmsPrefEntity(sid)
        val up = when (which) {
            "pin" -> cur.copy(pinned = v)
            "mute" -> cur.copy(muted = v)
            else -> cur.copy(archived = v)
        }
        dao.upsertSmsPref(up)
    }
    _snacks.tryEmit(Snack("${when (which) { "pin" -> if (v) "Pinned" else "Unpinned"; "mute" -> if (v) "Muted in EzChat" else "Unmuted"; else -> if (v) "Archived" else "Moved to inbox" }} ${sel.size}"))
}
