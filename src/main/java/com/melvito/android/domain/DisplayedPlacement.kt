/*
 * Ties a Profile to a placement's id, kind and expiresAt string.
 */
package com.melvito.android.domain

data class DisplayedPlacement(
    val profile: Profile,
    val id: String,
    val kind: String,
    val expiresAt: String,
)
