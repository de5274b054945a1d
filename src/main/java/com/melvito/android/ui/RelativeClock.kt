package com.melvito.android.ui

import android.text.format.DateUtils
import java.time.Instant

/**
 * An ISO instant told relative to nowMillis (the current time when null) in the device language,
 * e.g. "5 minutes ago" or "in 2 days"; a value that does not parse is shown as it is.
 */
fun relativeClock(iso: String, nowMillis: Long?): String = runCatching {
    DateUtils.getRelativeTimeSpanString(
        Instant.parse(iso).toEpochMilli(),
        nowMillis ?: System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}.getOrDefault(iso)
