/*
 * Holds one call between two members with its billing totals, and derives live and joinable flags
 * from its status.
 */
package com.melvito.android.domain

data class MemberCall(
    val id: String,
    val conversationId: String,
    val initiatorId: String,
    val recipientId: String,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
    val acceptedAt: String?,
    val connectedAt: String?,
    val endedAt: String?,
    val rate: CallRate,
    val billableSeconds: Long,
    val chargedCredits: Long,
    val reason: String?,
    val appointment: IncludedAppointmentCall? = null,
) {
    /**
     * Ringing counts as active; any status not listed, including unknown ones, is inactive.
     */
    val active: Boolean
        get() = status in setOf("ringing", "accepted", "connecting", "connected", "reconnecting")

    /**
     * Active minus ringing, so every joinable call is also active.
     */
    val joinable: Boolean
        get() = status in setOf("accepted", "connecting", "connected", "reconnecting")
}
