/*
 * Four independent verification flags; each defaults to false, meaning not verified.
 */
package com.melvito.android.domain

data class Verification(
    val phone: Boolean = false,
    val identity: Boolean = false,
    val video: Boolean = false,
    val matchmaker: Boolean = false
)
