/*
 * Loads Stripe purchase records, keeps the membership ones and maps each to a ProviderMembership.
 */
package com.melvito.android.data

import com.melvito.android.domain.ProviderMembership

internal suspend fun ApiMemberRepository.fetchProviderMemberships(): List<ProviderMembership>? =
    try {
        // Entries whose kind is missing or not exactly membership are dropped before mapping.
        api.list("billing/stripe/purchases").objects()
            .filter { it.optString("kind") == "membership" }
            .map(::providerMembershipFromJson)
    } catch (error: ApiException) {
        // Unauthorized propagates; any other API error yields no memberships.
        if (error.status == 401) throw error
        // Null, not an empty list, marks a failed lookup.
        null
    }
