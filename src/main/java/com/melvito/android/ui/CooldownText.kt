package com.melvito.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melvito.android.R

/**
 * The waiting period of a referral reward, told relative to now, e.g. "Waiting period · in 3
 * days" or "Waiting period · 2 days ago"; a referral with no end time is only recorded.
 */
@Composable
fun cooldownText(iso: String?, nowMillis: Long?): String =
    if (iso == null) stringResource(R.string.referral_recorded)
    else "${stringResource(R.string.referral_cooling)} · ${relativeClock(iso, nowMillis)}"
