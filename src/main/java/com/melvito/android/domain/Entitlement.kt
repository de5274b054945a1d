/*
 * One capability grant with string start and expiry times and an active flag.
 */
package com.melvito.android.domain

data class Entitlement(
    val id: String,
    val capability: String,
    val startsAt: String,
    val expiresAt: String,
    val active: Boolean
)
