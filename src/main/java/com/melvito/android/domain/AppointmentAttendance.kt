/*
 * Immutable record of an attendance outcome, its source, presence durations in seconds, decision
 * time and supporting call ids.
 */
package com.melvito.android.domain

data class AppointmentAttendance(
    val outcome: String,
    val source: String,
    val confirmedTogetherMediaSeconds: Long,
    val payerPresentSeconds: Long,
    val otherPresentSeconds: Long,
    val decidedAt: String,
    val evidenceCallIds: List<String>,
)
