/*
 * Describes one reschedule proposal: who proposed it, its start, end, timezone and status, all as
 * strings.
 */
package com.melvito.android.domain

data class RescheduleProposal(
    val id: String,
    val proposedById: String,
    val startsAt: String,
    val endsAt: String,
    val timezone: String,
    val status: String,
)
