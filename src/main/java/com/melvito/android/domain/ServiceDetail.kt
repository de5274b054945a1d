/*
 * Bundles one MemberServiceCase with its list of ServiceMessage entries and an evaluatedAt string.
 */
package com.melvito.android.domain

data class ServiceDetail(
    val case: MemberServiceCase,
    val messages: List<ServiceMessage>,
    val evaluatedAt: String,
)
