/*
 * A versioned terms record with a kind, an active flag and a maxOpenCases count.
 */
package com.melvito.android.domain

data class ServiceTerms(
    val id: String,
    val version: Int,
    val kind: String,
    val active: Boolean,
    val maxOpenCases: Int,
)
