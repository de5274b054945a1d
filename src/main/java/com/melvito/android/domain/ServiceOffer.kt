/*
 * Pairs an offer's kind, priority, reason and enabled flag with its ServiceTerms; benefit may be
 * null.
 */
package com.melvito.android.domain

data class ServiceOffer(
    val kind: String,
    val enabled: Boolean,
    val priority: String,
    val benefit: String?,
    val reason: String,
    val terms: ServiceTerms,
)
