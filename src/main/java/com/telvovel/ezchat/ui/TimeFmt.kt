package com.telvovel.ezchat.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeFmt {
    /** Wall-clock source; replaceable to pin the time. Default is real time. */
    var now: () -> Long = { System.currentTimeMillis() }

    /** Chat-list style: time today, weekday within six days, "MMM d" this year, M/d/yy otherwise. */
    fun short(ts: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = now() }
        val then = Calendar.getInstance().apply { timeInMillis = ts }
        return when {
            // Year and day of year must both match, because day of year alone would also match the
            // same date in an earlier year.
            cal.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) ->
                SimpleDateFormat("h:mm a", Locale.US).format(Date(ts))
            // This counts elapsed milliseconds, not calendar days: 6 × 86,400,000 = 518,400,000. A
            // future ts gives a negative difference and also shows a weekday.
            now() - ts < 6 * 86_400_000L ->
                SimpleDateFormat("EEE", Locale.US).format(Date(ts))
            cal.get(Calendar.YEAR) == then.get(Calendar.YEAR) ->
                SimpleDateFormat("MMM d", Locale.US).format(Date(ts))
            else -> SimpleDateFormat("M/d/yy", Locale.US).format(Date(ts))
        }
    }

    /** Clock-time style, e.g. "3:05 PM". */
    fun clock(ts: Long): String = SimpleDateFormat("h:mm a", Locale.US).format(Date(ts))
}
